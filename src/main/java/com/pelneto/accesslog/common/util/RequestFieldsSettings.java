/*
 * Mutable holder describing which request fields are selected. It has flags for all fields and for
 * all navigable fields, plus lists of selected and excluded field names. Setters and adders fill
 * it, and the getters return the live lists rather than copies.
 */
package com.pelneto.accesslog.common.util;

import java.util.ArrayList;
import java.util.List;

public class RequestFieldsSettings {
    @SuppressWarnings("unused")
    private boolean allFieldsSelected = false;

    @SuppressWarnings("unused")
    private boolean navigableFieldsSelected = false;

    @SuppressWarnings("unused")
    private List<String> selectedFields = new ArrayList<>();

    @SuppressWarnings("unused")
    private List<String> excludedFields = new ArrayList<>();

    public RequestFieldsSettings() {}

    @SuppressWarnings("unused")
    public void setAllFieldsSelected(boolean allFieldsSelected) {
        this.allFieldsSelected = allFieldsSelected;
    }

    @SuppressWarnings("unused")
    public void setAllNavigableFieldsSelected(boolean navigableFieldsSelected) {
        // Stores the value in navigableFieldsSelected, which isNavigableFieldsSelected reads back.
        this.navigableFieldsSelected = navigableFieldsSelected;
    }

    @SuppressWarnings("unused")
    public void addSelectedFields(String selectedField) {
        this.selectedFields.add(selectedField);
    }

    // Excluded fields arrive with a one-character prefix, which is stripped
    @SuppressWarnings("unused")
    public void addExcludedFields(String excludedField) {
        // For example "-summary" is stored as "summary"; an empty string throws
        // StringIndexOutOfBoundsException.
        this.excludedFields.add(excludedField.substring(1));
    }

    @SuppressWarnings("unused")
    public void setSelectedFields(List<String> selectedFields) {
        // Replaces the list itself, so later addSelectedFields calls write into the list that was
        // passed in.
        this.selectedFields = selectedFields;
    }

    @SuppressWarnings("unused")
    public void setExcludedFields(List<String> excludedFields) {
        this.excludedFields = excludedFields;
    }

    public boolean isAllFieldsSelected() {
        return allFieldsSelected;
    }

    public boolean isNavigableFieldsSelected() {
        return navigableFieldsSelected;
    }

    /**
     * Returns the internal list, so changes the caller makes to it alter this object.
     */
    public List<String> getSelectedFields() {
        return selectedFields;
    }

    public List<String> getExcludedFields() {
        return excludedFields;
    }
}
