/*
 * A widget class that adds nothing of its own to BaseWidget.
 */
package cz.alteza.duowidget

class MiniWidget : BaseWidget()
