/*
 * Declares a widget type that takes all its behaviour from BaseWidget.
 */
package cz.alteza.duowidget

class LeaderboardWidget : BaseWidget()
