package ru.selreria.view

import com.vaadin.server.Page
import com.vaadin.ui.Button
import com.vaadin.ui.Component
import com.vaadin.ui.HasComponents
import com.vaadin.ui.Notification
import com.vaadin.ui.UI

/** The components of a type under root, a UI's windows included. */
fun <T : Component> find(type: Class<T>, root: Component): List<T> =
        (if (type.isInstance(root)) listOf(type.cast(root)) else listOf()) +
                ((root as? HasComponents)?.flatMap { find(type, it) } ?: listOf()) +
                (if (root is UI) root.windows.flatMap { find(type, it) } else listOf())

fun button(caption: String, root: Component) = find(Button::class.java, root).first { it.caption == caption }

/** The captions of the notifications that the UI's page was asked to show. */
@Suppress("UNCHECKED_CAST")
fun notifications(ui: UI): List<String> = Page::class.java.getDeclaredField("notifications")
        .also { it.isAccessible = true }.get(ui.page).let { it as List<Notification>? }.orEmpty().map { it.caption }
