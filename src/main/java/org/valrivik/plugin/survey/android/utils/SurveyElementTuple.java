/*
 * Packs one survey list row into a fixed twelve-slot javatuples tuple: slot 0 parent id, 1 cell
 * type, 2 item id, 3 text, 4 url, 5 amount, 6 item type, 7 disabled, 8 subelement vector, 9 flag,
 * 10 secondary text, 11 notification-permission flag. The private constructor is reached only
 * through the static factories, and each factory fills the slots it doesn't use with null, 0 or
 * false. The typed getters cast the slots back. Several slots are reused across factories, so what
 * flag, amount, item type and secondary text mean depends on the cell type being read.
 */
package org.valrivik.plugin.survey.android.utils;

import java.util.Vector;

import org.javatuples.Tuple;
import org.valrivik.plugin.survey.android.SurveyMainFragment;

public class SurveyElementTuple extends Tuple {

    /**
     * The parameters list the cell type before the parent id, but super receives them swapped, so
     * slot 0 holds the parent id and slot 1 the cell type, which is the order the getters read;
     * keep the constructor, the super call and the getters in step when adding a slot.
     */
    private SurveyElementTuple(int cellType, String parentId, String itemId, String text, String url, int amount, int itemType, boolean disabled, Vector<SurveySubelementTuple> vector, boolean flag, String secondaryText, boolean requireNotifPermission) {
        super(parentId, cellType, itemId, text, url, amount, itemType, disabled, vector, flag, secondaryText, requireNotifPermission);
    }

    public static SurveyElementTuple forFormDescription(String text) {
        return new SurveyElementTuple(SurveyMainFragment.CELL_TYPE_FORM_DESCRIPTION, null, null, text, null, 0, 0, false, null, false, null, false);
    }

    /**
     * The question id goes into the item-id slot and the more-info link into the url slot; the
     * parent id stays null.
     */
    public static SurveyElementTuple forQuestionTitle(String id, String title, String moreInfoUrl) {
        return new SurveyElementTuple(SurveyMainFragment.CELL_TYPE_QUESTION_TITLE, null, id, title, moreInfoUrl, 0, 0, false, null, false, null, false);
    }

    public static SurveyElementTuple forQuestionSubtitle(String markdown) {
        return new SurveyElementTuple(SurveyMainFragment.CELL_TYPE_QUESTION_SUBTITLE, null, null, markdown, null, 0, 0, false, null, false, null, false);
    }

    /**
     * Passes the literal 0 as cell type, as forSpacer also does, so getCellType alone returns the
     * same value for both kinds of row.
     */
    public static SurveyElementTuple forNoSelection(String parentId, String text, boolean onCheckedSubmit) {
        // Whether choosing this row submits goes into the flag slot (9).
        return new SurveyElementTuple(0, parentId, null, text, null, 0, 0, false, null, onCheckedSubmit, null, false);
    }

    public static SurveyElementTuple forQuestionError(String text) {
        return new SurveyElementTuple(SurveyMainFragment.CELL_TYPE_QUESTION_ERROR, null, null, text, null, 0, 0, false, null, false, null, false);
    }

    /**
     * The row count lands in the amount slot and the input type in the item-type slot;
     * TextCellDefiner reads amount as the line count only for this cell type.
     */
    public static SurveyElementTuple forAnswerText(String parentId, String text, int inputType, int rows, Vector<SurveySubelementTuple> dynamicSelect, boolean isDisabled) {
        return new SurveyElementTuple(SurveyMainFragment.CELL_TYPE_ANSWER_TEXT, parentId, null, text, null, rows, inputType, isDisabled, dynamicSelect, false, null, false);
    }

    public static SurveyElementTuple forAnswerRadio(String parentId, String itemId, String text, String url, int itemType, boolean disabled, boolean onCheckedSubmit, boolean requireNotifPermission) {
        // onCheckedSubmit is stored in the flag slot.
        return new SurveyElementTuple(SurveyMainFragment.CELL_TYPE_ANSWER_RADIO, parentId, itemId, text, url, 0, itemType, disabled, null, onCheckedSubmit, null, requireNotifPermission);
    }

    public static SurveyElementTuple forAnswerLink(String parentId, String itemId, String text, String url, boolean isDisabled) {
        return new SurveyElementTuple(SurveyMainFragment.CELL_TYPE_ANSWER_LINK, parentId, itemId, text, url, 0, 0, isDisabled, null, false, null, false);
    }

    public static SurveyElementTuple forAnswerDropdown(String parentId, int itemType, String placeholder, Vector<SurveySubelementTuple> children, String title, boolean isDisabled, boolean inGroup) {
        // inGroup is stored in flag and title in secondary text.
        return new SurveyElementTuple(SurveyMainFragment.CELL_TYPE_ANSWER_DROPDOWN, parentId, null, placeholder, null, 0, itemType, isDisabled, children, inGroup, title, false);
    }

    /**
     * Image answers carry no text; their options live only in the subelement vector.
     */
    public static SurveyElementTuple forAnswerImage(String parentId, Vector<SurveySubelementTuple> children, boolean isDisabled) {
        return new SurveyElementTuple(SurveyMainFragment.CELL_TYPE_ANSWER_IMAGE, parentId, null, null, null, 0, 0, isDisabled, children, false, null, false);
    }

    /**
     * Unlike forAnswerText, amount stays 0 and the placeholder goes to secondary text, which
     * TextCellDefiner also compares against question-type names and uses to decide whether the
     * vector holds option ids or suggestions.
     */
    public static SurveyElementTuple forGroupText(String parentId, String text, int inputType, Vector<SurveySubelementTuple> children, boolean isDisabled, String placeholder) {
        return new SurveyElementTuple(SurveyMainFragment.CELL_TYPE_GROUP_TEXT, parentId, null, text, null, 0, inputType, isDisabled, children, false, placeholder, false);
    }

    public static SurveyElementTuple forGroupRadio(String parentId, String text, Vector<SurveySubelementTuple> children, boolean disabled) {
        return new SurveyElementTuple(SurveyMainFragment.CELL_TYPE_GROUP_RADIO, parentId, null, text, null, 0, 0, disabled, children, false, null, false);
    }

    public static SurveyElementTuple forButton(String id, String text, String overrideUrl, int buttonType, String confirmation) {
        // buttonType is stored as item type and confirmation as secondary text.
        return new SurveyElementTuple(SurveyMainFragment.CELL_TYPE_BUTTON, null, id, text, overrideUrl, 0, buttonType, false, null, false, confirmation, false);
    }

    /**
     * txtOrImg is stored in the flag slot.
     */
    public static SurveyElementTuple forLocation(String parentId, int itemType, boolean isDisabled, boolean txtOrImg) {
        return new SurveyElementTuple(SurveyMainFragment.CELL_TYPE_LOCATION, parentId, null, null, null, 0, itemType, isDisabled, null, txtOrImg, null, false);
    }

    /**
     * The height is kept in the amount slot and every other slot is empty.
     */
    public static SurveyElementTuple forSpacer(int height) {
        return new SurveyElementTuple(0, null, null, null, null, height, 0, false, null, false, null, false);
    }

    /**
     * dateTimeType uses the item-type slot and the optional subelement vector the vector slot.
     */
    public static SurveyElementTuple forAnswerDateTime(String parentId, String text, boolean isDisabled, Vector<SurveySubelementTuple> dynamicSelect, int dateTimeType, String secondaryText) {
        return new SurveyElementTuple(SurveyMainFragment.CELL_TYPE_DATE_AND_TIME, parentId, null, text, null, 0, dateTimeType, isDisabled, dynamicSelect, false, secondaryText, false);
    }

    /**
     * Slot 0; it is null for description, title, subtitle, error, button and spacer rows.
     */
    public String getParentId() {
        return (String) getValue(0);
    }

    public int getCellType() {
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

    /**
     * Every factory passes a primitive for slots 1, 5, 6, 7, 9 and 11, so these casts and
     * unboxings never meet null.
     */
    public int getAmount() {
        return (Integer) getValue(5);
    }

    public int getItemType() {
        return (Integer) getValue(6);
    }

    public boolean getDisabled() {
        return (Boolean) getValue(7);
    }

    /**
     * The unchecked cast holds because the factories only ever store a Vector of
     * SurveySubelementTuple or null in slot 8.
     */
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
     * Must match the twelve values handed to super in the constructor.
     */
    @Override
    public int getSize() {
        return 12;
    }
}
