package ru.selreria.view;

import com.vaadin.annotations.Theme;
import com.vaadin.server.VaadinRequest;
import com.vaadin.spring.annotation.SpringUI;
import com.vaadin.spring.annotation.SpringViewDisplay;
import com.vaadin.ui.UI;

/**
 * The page: its navigator shows the Spring views in the UI itself.
 */
@SpringUI
@SpringViewDisplay
@Theme("valo")
public class MainUI extends UI {
    @Override
    protected void init(VaadinRequest request) {
    }
}
