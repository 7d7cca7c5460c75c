package org.valrivik.plugin.survey.android.utils;

import java.util.Vector;

import org.javatuples.Tuple;

/**
 * Twelve-slot tuple describing one survey cell. Each factory picks a cell type code and reuses the
 * generic slots for its own meaning, so what a slot means depends on getCellType.
 */
public class SurveyElementTuple extends Tuple {

    /**
     * Values reach Tuple with parentId and cellType swapped relative to the parameter order.
     * Getter indexes follow the stored order (0 parentId, 1 cellType), so a new slot must be added
     * here, in a getter and in getSize together.
     */
    private SurveyElementTuple(int cellType, String parentId, String itemId, String text, String url, int amount, int itemType, boolean disabled, Vector<SurveySubelementTuple> vector, boolean flag, String secondaryText, boolean requireNotifPermission) {
        super(parentId, cellType, itemId, text, url, amount, itemType, disabled, vector, flag, secondaryText, requireNotifPermission);
    }

    public static SurveyElementTuple forFormDescription(String text) {
        return new SurveyElementTuple(10, null, null, text, null, 0, 0, false, null, false, null, false);
    }

    public static SurveyElementTuple forQuestionTitle(String id, String title, String subtitle) {
        return new SurveyElementTuple(11, null, id, title, subtitle, 0, 0, false, null, false, null, false);
    }

    public static SurveyElementTuple forQuestionSubtitle(String markdown) {
        return new SurveyElementTuple(12, null, null, markdown, null, 0, 0, false, null, false, null, false);
    }

    public static SurveyElementTuple forNoSelection(String parentId, String text, boolean isDisabled) {
        // The disabled state goes into the flag slot (9), not the disabled slot (7).
        return new SurveyElementTuple(0, parentId, null, text, null, 0, 0, false, null, isDisabled, null, false);
    }

    public static SurveyElementTuple forQuestionError(String text) {
        return new SurveyElementTuple(13, null, null, text, null, 0, 0, false, null, false, null, false);
    }

    public static SurveyElementTuple forAnswerText(String parentId, String text, int inputType, int rows, Vector<SurveySubelementTuple> dynamicSelect, boolean isDisabled) {
        return new SurveyElementTuple(17, parentId, null, text, null, rows, inputType, isDisabled, dynamicSelect, false, null, false);
    }

    public static SurveyElementTuple forAnswerRadio(String parentId, String questionType, String text, String imageUrl, int index, boolean shouldntHideWhenSelected, boolean enabled, boolean onlyImageIsEnough) {
        // Slots are reused here: questionType in item id, shouldntHideWhenSelected in disabled,
        // enabled in flag, onlyImageIsEnough in requireNotifPermission.
        return new SurveyElementTuple(15, parentId, questionType, text, imageUrl, 0, index, shouldntHideWhenSelected, null, enabled, null, onlyImageIsEnough);
    }

    public static SurveyElementTuple forAnswerLink(String parentId, String questionType, String text, String url, boolean isDisabled) {
        return new SurveyElementTuple(18, parentId, questionType, text, url, 0, 0, isDisabled, null, false, null, false);
    }

    public static SurveyElementTuple forAnswerDropdown(String parentId, int itemType, String plainTextOption, Vector<SurveySubelementTuple> children, String hint, boolean isDisabled, boolean isStaticSelect) {
        // isStaticSelect is stored in flag and hint in secondary text.
        return new SurveyElementTuple(16, parentId, null, plainTextOption, null, 0, itemType, isDisabled, children, isStaticSelect, hint, false);
    }

    public static SurveyElementTuple forAnswerImage(String parentId, Vector<SurveySubelementTuple> children, boolean isDisabled) {
        return new SurveyElementTuple(14, parentId, null, null, null, 0, 0, isDisabled, children, false, null, false);
    }

    public static SurveyElementTuple forGroupText(String parentId, String text, int inputType, Vector<SurveySubelementTuple> children, boolean isDisabled, String placeholder) {
        return new SurveyElementTuple(19, parentId, null, text, null, 0, inputType, isDisabled, children, false, placeholder, false);
    }

    public static SurveyElementTuple forGroupRadio(String parentId, String text, Vector<SurveySubelementTuple> children, boolean disabled) {
        return new SurveyElementTuple(20, parentId, null, text, null, 0, 0, disabled, children, false, null, false);
    }

    public static SurveyElementTuple forButton(String id, String text, String subtitle, int description, String iconUri) {
        // description is stored as item type and iconUri as secondary text.
        return new SurveyElementTuple(22, null, id, text, subtitle, 0, description, false, null, false, iconUri, false);
    }

    public static SurveyElementTuple forLocation(String parentId, int buttonShapeType, boolean isDisabled, boolean txtOrImg) {
        return new SurveyElementTuple(24, parentId, null, null, null, 0, buttonShapeType, isDisabled, null, txtOrImg, null, false);
    }

    public static SurveyElementTuple forSpacer(int height) {
        // The height is stored in the amount slot.
        return new SurveyElementTuple(0, null, null, null, null, height, 0, false, null, false, null, false);
    }

    public static SurveyElementTuple forAnswerDateTime(String parentId, String text, boolean isDisabled, Vector<SurveySubelementTuple> dynamicSelect, int dateTimeType, String secondaryText) {
        return new SurveyElementTuple(23, parentId, null, text, null, 0, dateTimeType, isDisabled, dynamicSelect, false, secondaryText, false);
    }

    public String getParentId() {
        return (String) getValue(0);
    }

    public int getCellType() {
        // The int and boolean slots come from primitive constructor parameters, so they are never
        // null and unboxing here cannot throw for tuples built by the factories.
        return (Integer) getValue(1);
    }

    public String getItemId() {
        return (String) getValue(2);
    }

    public String getText() {
        return (String) getValue(3);
    }

    public String getUrl() {
        return (String) getValue(4);
    }

    public int getAmount() {
        return (Integer) getValue(5);
    }

    public int getItemType() {
        return (Integer) getValue(6);
    }

    public boolean getDisabled() {
        return (Boolean) getValue(7);
    }

    @SuppressWarnings("unchecked")
    public Vector<SurveySubelementTuple> getVector() {
        return (Vector<SurveySubelementTuple>) getValue(8);
    }

    public boolean getFlag() {
        return (Boolean) getValue(9);
    }

    public String getSecondaryText() {
        return (String) getValue(10);
    }

    public boolean getRequireNotifPermission() {
        return (Boolean) getValue(11);
    }

    /**
     * Must equal the number of values passed to super.
     */
    @Override
    public int getSize() {
        return 12;
    }
}
