package cz.alteza.duowidget

/** Widget denních úkolů. */
class QuestsWidget : BaseWidget()
