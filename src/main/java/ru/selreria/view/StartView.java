/*
 * Vaadin view registered under the empty name, so the navigator shows it when no view is named;
 * its single button navigates to the xlsx converter view.
 */
package ru.selreria.view;

import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.ui.Button;
import com.vaadin.ui.VerticalLayout;

/**
 * The start view, where "Назад" of the converter leads.
 */
@SpringView(name = "")
public class StartView extends VerticalLayout implements View {
    public StartView() {
        addComponent(new Button("Конвертер xlsx",
                click -> getUI().getNavigator().navigateTo(ExcelUploaderView.viewName)));
        setMargin(true);
    }

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent event) {
    }
}
