package cz.alteza.duowidget

/**
 * Declares no members, so all its behavior comes from BaseWidget.
 */
class StreakWidget : BaseWidget()
