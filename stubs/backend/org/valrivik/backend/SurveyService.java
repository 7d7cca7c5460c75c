package org.valrivik.backend;

import com.google.gson.Gson;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.protocol.Protocol;

import org.valrivik.plugin.survey.thrift.SurveyAnswer;
import org.valrivik.plugin.survey.thrift.SurveyButton;
import org.valrivik.plugin.survey.thrift.SurveyButtonType;
import org.valrivik.plugin.survey.thrift.SurveyForm;
import org.valrivik.plugin.survey.thrift.SurveyFormRequest;
import org.valrivik.plugin.survey.thrift.SurveyFormResponse;
import org.valrivik.plugin.survey.thrift.SurveyQuestion;
import org.valrivik.plugin.survey.thrift.SurveyQuestionOption;
import org.valrivik.plugin.survey.thrift.SurveyQuestionType;
import org.valrivik.plugin.survey.thrift.SurveyStatus;
import org.valrivik.plugin.survey.thrift.SurveySubmissionRequest;
import org.valrivik.plugin.survey.thrift.SurveySubmissionResponse;
import org.valrivik.plugin.survey.thrift.SurveyTextInputType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stands in for the backend's survey service (plugin id {@code survey}): the forms of
 * data/survey.json, and the answers each user has stored for each form.
 * <ul>
 * <li>Thrift {@code getForm{formId}} (signed in): the form (the default one for a null id; 404 for
 *   an unknown one) with the user's stored answers, keyed by question and subquestion id. A
 *   description's {@code {answered}} becomes the number of users who stored answers; a form with
 *   {@code refreshEverySeconds} gets a refreshAt that far ahead.</li>
 * <li>Thrift {@code submit{formId, answers, buttonId}} (signed in): checks the answers against the
 *   form (required answers, option ids unless allowOther, the text formats of inputType, date and
 *   time bounds, the picture count and uploaded pictures). Any error: SUBMISSION_REJECTED with the
 *   form carrying the errors by top-level question id (a subquestion's under its group), nothing
 *   stored. Otherwise the answers are stored (uploaded pictures become stored ones) and the reply
 *   is OK with the form and the url / alert that the data gives the button.</li>
 * <li>raw {@code POST action=upload_temporary_image&form_id} (signed in, multipart part "file"):
 *   keeps the picture and answers its uuid; {@code GET action=get_temporary_image&uuid} and
 *   {@code action=get_question_image&answer} give a picture back (404 if unknown).</li>
 * </ul>
 * Register it as both: {@code backend.register("survey", s).registerRaw("survey", s)}.
 */
public class SurveyService implements Backend.Service, Backend.RawHandler {
    private static final class Data {
        String defaultForm;
        List<Form> forms;
    }

    private static final class Form {
        String id;
        String title;
        String description;
        Boolean refreshAfterAnySubmit;
        Boolean ignoreUnsavedChanges;
        Integer refreshEverySeconds;
        List<Question> questions;
        List<Button> buttons;
    }

    private static final class Question {
        String id;
        String type;
        String title;
        String subtitle;
        String moreInfoUrl;
        String placeholder;
        String inputType;
        Boolean allowOther;
        Boolean disabled;
        Boolean required;
        List<Option> options = new ArrayList<>();
        List<Question> subquestions;
    }

    private static final class Option {
        String id;
        String value;
        String moreInfoUrl;
        String onTapOpenUrl;
        Boolean onCheckedSubmit;
        Boolean requireNotifPermission;
    }

    private static final class Button {
        String id;
        String value;
        String type;
        Boolean showInTopBar;
        String confirmation;
        String overrideUrl;
        /** What a successful submission with this button answers */
        String url;
        String alert;
    }

    private static final String STORED_IMAGE_PREFIX = "stored-image:";
    private static final Pattern UUID_PARAM = Pattern.compile("[?&]uuid=([^&]+)");

    private final AuthenticationService auth;
    private final Data data;
    /** Stored answers: user → form id → question id → answer */
    private final Map<String, Map<String, Map<String, List<String>>>> answers = new HashMap<>();
    /** Uploaded pictures by uuid, until a submission stores them */
    private final Map<String, byte[]> temporaryImages = new HashMap<>();
    /** Stored pictures by uuid */
    private final Map<String, byte[]> storedImages = new HashMap<>();

    public SurveyService(AuthenticationService auth) throws IOException {
        this.auth = auth;
        this.data = new Gson().fromJson(Backend.data("survey.json"), Data.class);
    }

    /** The answers {@code user} has stored for the form, by question id (empty if none). */
    public synchronized Map<String, List<String>> answers(String user, String formId) {
        return new HashMap<>(answers.computeIfAbsent(user, u -> new HashMap<>()).computeIfAbsent(formId, f -> new HashMap<>()));
    }

    /** Stores answers of {@code user} over the ones stored for the form, as a submission does. */
    public synchronized void store(String user, String formId, Map<String, List<String>> values) {
        answers.computeIfAbsent(user, u -> new HashMap<>()).computeIfAbsent(formId, f -> new HashMap<>()).putAll(values);
    }

    @Override
    public synchronized Struct call(String method, Protocol args, Backend.Call call) throws Exception {
        switch (method) {
            case "getForm": {
                SurveyFormRequest request = Backend.readRequest(args, SurveyFormRequest.ADAPTER);
                String user = auth.requireSession(call);
                Form form = find(request.formId == null ? data.defaultForm : request.formId);
                return new SurveyFormResponse.Builder().form(build(form, user, null)).build();
            }
            case "submit": {
                SurveySubmissionRequest request = Backend.readRequest(args, SurveySubmissionRequest.ADAPTER);
                String user = auth.requireSession(call);
                Form form = find(request.formId);
                Map<String, String> errors = validate(form, request.answers);
                if (!errors.isEmpty()) {
                    return new SurveySubmissionResponse.Builder()
                            .status(SurveyStatus.SUBMISSION_REJECTED)
                            .form(build(form, user, errors))
                            .build();
                }
                Map<String, List<String>> values = new HashMap<>();
                for (Question question : allQuestions(form)) {
                    SurveyAnswer answer = request.answers.get(question.id);
                    if (answer != null) {
                        values.put(question.id, "IMAGE".equals(question.type) ? storeImages(answer.answers) : new ArrayList<>(answer.answers));
                    }
                }
                store(user, form.id, values);
                Button button = request.buttonId == null ? null
                        : form.buttons.stream().filter(b -> b.id.equals(request.buttonId)).findFirst().orElse(null);
                return new SurveySubmissionResponse.Builder()
                        .status(SurveyStatus.OK)
                        .form(build(form, user, null))
                        .url(button == null ? null : button.url)
                        .alert(button == null ? null : button.alert)
                        .build();
            }
            default:
                throw new IllegalArgumentException("Unknown method " + method);
        }
    }

    @Override
    public void handle(Backend.Call call) throws IOException {
        String action = call.query("action");
        if ("upload_temporary_image".equals(action)) {
            auth.requireSession(call);
            byte[] picture = multipartFile(call);
            String uuid = UUID.randomUUID().toString();
            synchronized (this) {
                temporaryImages.put(uuid, picture);
            }
            call.reply(200, "text/plain", uuid.getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] picture = null;
        synchronized (this) {
            if ("get_temporary_image".equals(action) && call.query("uuid") != null) {
                picture = temporaryImages.get(call.query("uuid"));
            } else if ("get_question_image".equals(action) && call.query("answer") != null
                    && call.query("answer").startsWith(STORED_IMAGE_PREFIX)) {
                picture = storedImages.get(call.query("answer").substring(STORED_IMAGE_PREFIX.length()));
            }
        }
        if (picture == null) {
            call.reply(404, "text/plain", new byte[0]);
        } else {
            call.reply(200, "image/png", picture);
        }
    }

    private Form find(String formId) {
        return data.forms.stream().filter(f -> f.id.equals(formId)).findFirst()
                .orElseThrow(() -> new Backend.HttpStatus(404));
    }

    /** The questions of a form and the subquestions of its groups */
    private static List<Question> allQuestions(Form form) {
        List<Question> all = new ArrayList<>();
        for (Question question : form.questions) {
            all.add(question);
            if (question.subquestions != null) {
                all.addAll(question.subquestions);
            }
        }
        return all;
    }

    private SurveyForm build(Form form, String user, Map<String, String> errors) {
        Map<String, SurveyAnswer> stored = answers(user, form.id).entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey, e -> new SurveyAnswer.Builder().answers(e.getValue()).build()));
        long answered = answers.values().stream().filter(byForm -> byForm.containsKey(form.id) && !byForm.get(form.id).isEmpty()).count();
        return new SurveyForm.Builder()
                .id(form.id)
                .title(form.title)
                .description(form.description == null ? null : form.description.replace("{answered}", String.valueOf(answered)))
                .questions(form.questions.stream().map(SurveyService::build).collect(Collectors.toList()))
                .buttons(form.buttons.stream().map(b -> new SurveyButton.Builder()
                        .id(b.id)
                        .value(b.value)
                        .type(SurveyButtonType.valueOf(b.type))
                        .showInTopBar(b.showInTopBar)
                        .confirmation(b.confirmation)
                        .overrideUrl(b.overrideUrl)
                        .build()).collect(Collectors.toList()))
                .answers(stored)
                .errors(errors)
                .refreshAfterAnySubmit(form.refreshAfterAnySubmit)
                .ignoreUnsavedChanges(form.ignoreUnsavedChanges)
                .refreshAt(form.refreshEverySeconds == null ? null : System.currentTimeMillis() + 1000L * form.refreshEverySeconds)
                .build();
    }

    private static SurveyQuestion build(Question q) {
        return new SurveyQuestion.Builder()
                .id(q.id)
                .type(SurveyQuestionType.valueOf(q.type))
                .title(q.title)
                .subtitle(q.subtitle)
                .moreInfoUrl(q.moreInfoUrl)
                .placeholder(q.placeholder)
                .inputType(q.inputType == null ? null : SurveyTextInputType.valueOf(q.inputType))
                .options(q.options.stream().map(o -> new SurveyQuestionOption.Builder()
                        .id(o.id)
                        .value(o.value)
                        .moreInfoUrl(o.moreInfoUrl)
                        .onTapOpenUrl(o.onTapOpenUrl)
                        .onCheckedSubmit(o.onCheckedSubmit)
                        .requireNotifPermission(o.requireNotifPermission)
                        .build()).collect(Collectors.toList()))
                .allowOther(q.allowOther)
                .disabled(q.disabled)
                .subquestions(q.subquestions == null ? null : q.subquestions.stream().map(SurveyService::build).collect(Collectors.toList()))
                .build();
    }

    /** The errors of the answers, by top-level question id */
    private Map<String, String> validate(Form form, Map<String, SurveyAnswer> given) {
        Map<String, String> errors = new LinkedHashMap<>();
        for (Question question : form.questions) {
            List<Question> checked = question.subquestions == null ? List.of(question) : question.subquestions;
            for (Question q : checked) {
                SurveyAnswer answer = given.get(q.id);
                String error = check(q, answer == null ? List.of() : answer.answers);
                if (error != null) {
                    errors.putIfAbsent(question.id, error);
                }
            }
        }
        return errors;
    }

    /** The error of one answer, or null */
    private String check(Question q, List<String> values) {
        if (values.isEmpty()) {
            return Boolean.TRUE.equals(q.required) ? "This question needs an answer." : null;
        }
        Map<String, String> settings = q.options.stream().collect(Collectors.toMap(o -> o.id, o -> o.value));
        switch (q.type) {
            case "TEXT":
            case "PARAGRAPH":
                return q.inputType == null ? null : checkFormat(q.inputType, values.get(0));
            case "RADIO":
            case "CHECKBOXES":
            case "DROPDOWN":
            case "MULTI_SELECTION": {
                long other = values.stream().filter(v -> !settings.containsKey(v)).count();
                if (other > (Boolean.TRUE.equals(q.allowOther) ? 1 : 0)) {
                    return "Please pick one of the options.";
                }
                if (values.size() > 1 && ("RADIO".equals(q.type) || "DROPDOWN".equals(q.type))) {
                    return "Please pick only one option.";
                }
                return null;
            }
            case "DATE":
                return checkBounds(values.get(0), settings.get("MIN_DATE"), settings.get("MAX_DATE"), LocalDate::parse, "date");
            case "TIME":
                return checkBounds(values.get(0), settings.get("MIN_TIME"), settings.get("MAX_TIME"), LocalTime::parse, "time");
            case "DATE_TIME":
                return checkBounds(values.get(0), null, null,
                        v -> LocalDateTime.parse(v, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "date and time");
            case "IMAGE": {
                int max = Integer.parseInt(settings.getOrDefault("MAX_NB_OF_ELEMENTS", "1"));
                if (values.size() > max) {
                    return "At most " + max + " pictures, please.";
                }
                for (String value : values) {
                    if (!value.startsWith(STORED_IMAGE_PREFIX) && !temporaryImages.containsKey(uuidOf(value))) {
                        return "A picture did not upload, please add it again.";
                    }
                }
                return null;
            }
            case "LOCATION":
                return values.get(0).matches("\\{\"latitude\":-?[0-9.E-]+,\"longitude\":-?[0-9.E-]+\\}") ? null : "Please share your location again.";
            default:
                return null;
        }
    }

    private static String checkFormat(String inputType, String value) {
        switch (inputType) {
            case "NUMBER":
                return value.matches("-?[0-9]+") ? null : "Please enter a whole number.";
            case "DECIMAL":
                return value.matches("-?[0-9]+([.,][0-9]+)?") ? null : "Please enter a number.";
            case "EMAIL":
                return value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? null : "Please enter an email address.";
            case "URL":
                return value.matches("(?i)https?://\\S+") ? null : "Please enter a web address.";
            case "PHONE":
                return value.matches("\\+?[0-9 ()-]{6,}") ? null : "Please enter a phone number.";
            default:
                return null;
        }
    }

    private interface Parser<T> {
        T parse(String value);
    }

    private static <T extends Comparable<? super T>> String checkBounds(String value, String min, String max, Parser<T> parser, String what) {
        try {
            T parsed = parser.parse(value);
            if ((min != null && parsed.compareTo(parser.parse(min)) < 0) || (max != null && parsed.compareTo(parser.parse(max)) > 0)) {
                return "Please pick a " + what + " between " + min + " and " + max + ".";
            }
            return null;
        } catch (DateTimeParseException e) {
            return "Please pick a " + what + ".";
        }
    }

    /** Turns uploaded pictures (the app's get_temporary_image URLs) into stored ones. */
    private List<String> storeImages(List<String> values) {
        List<String> stored = new ArrayList<>();
        for (String value : values) {
            if (value.startsWith(STORED_IMAGE_PREFIX)) {
                stored.add(value);
            } else {
                String uuid = uuidOf(value);
                storedImages.put(uuid, temporaryImages.remove(uuid));
                stored.add(STORED_IMAGE_PREFIX + uuid);
            }
        }
        return stored;
    }

    private static String uuidOf(String url) {
        Matcher matcher = UUID_PARAM.matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The content of the first part of a multipart/form-data body */
    private static byte[] multipartFile(Backend.Call call) throws IOException {
        String contentType = call.header("Content-Type");
        byte[] boundary = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = call.exchange.getRequestBody().readAllBytes();
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0) + 4;
        int end = indexOf(body, boundary, start);
        return java.util.Arrays.copyOfRange(body, start, end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        throw new IllegalArgumentException("Not a multipart body");
    }
}
