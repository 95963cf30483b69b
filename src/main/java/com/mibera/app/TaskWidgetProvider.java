/*
 * Widget provider that inherits all AgendaWidgetProvider behavior under its own class.
 */
package com.mibera.app;

public final class TaskWidgetProvider extends AgendaWidgetProvider { }
