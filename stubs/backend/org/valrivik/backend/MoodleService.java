package org.valrivik.backend;

import com.google.gson.Gson;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.protocol.Protocol;

import org.valrivik.plugin.moodle.thrift.MoodleAssignment2;
import org.valrivik.plugin.moodle.thrift.MoodleAssignmentsResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleCourseFilesResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleFile2;
import org.valrivik.plugin.moodle.thrift.MoodleForumPostsResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleGrade2;
import org.valrivik.plugin.moodle.thrift.MoodleGradesResponse2;
import org.valrivik.plugin.moodle.thrift.MoodlePerson2;
import org.valrivik.plugin.moodle.thrift.MoodlePost2;
import org.valrivik.plugin.moodle.thrift.MoodlePrintFileRequest2;
import org.valrivik.plugin.moodle.thrift.MoodlePrintFileResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleSimpleIdRequest;
import org.valrivik.plugin.moodle.thrift.MoodleSubmitPostRequest2;
import org.valrivik.plugin.moodle.thrift.MoodleSubmitPostResponse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the backend's Moodle service (plugin id {@code moodle}), its state starting from
 * data/moodle.json: courses with their files, assignments and per-user grades, forum discussions
 * as post trees, and the print jobs made. Every call needs a session.
 * <ul>
 * <li>Thrift {@code getCourseFiles}, {@code getAssignments}, {@code getGrades} (the signed-in
 *   user's) by course id, and {@code getPosts} by discussion id (404 for an unknown id);</li>
 * <li>{@code submitPost}: adds a reply by the signed-in user under the post it names, which the
 *   next getPosts returns (new discussions: 400, the app makes none);</li>
 * <li>{@code printFile}: adds a print job for a known file and returns its id;</li>
 * <li>raw {@code GET raw-moodle?action=download_file&file_url=<url>&course_id=<id>}: the file's
 *   bytes (its {@code content} text), for a file of that course or an attachment of its forum.</li>
 * </ul>
 * Register it as both: {@code backend.register("moodle", moodle).registerRaw("moodle", moodle)}.
 */
public class MoodleService implements Backend.Service, Backend.RawHandler {

    /** The data file's shape, which is also the state. */
    public static final class State {
        public Map<String, String> people;
        public List<Course> courses;
        public List<Discussion> discussions;
        public List<PrintJob> printJobs;
    }

    public static final class Course {
        public String id;
        public List<File> files;
        public List<Assignment> assignments;
        public Map<String, List<Grade>> grades;
    }

    public static final class File {
        public String name;
        public String extension;
        public String url;
        public String content;
    }

    public static final class Assignment {
        public String name;
        public long dueDate;
    }

    public static final class Grade {
        public String name;
        public String grade;
    }

    public static final class Discussion {
        public String id;
        public String courseId;
        public Post root;
    }

    public static final class Post {
        public String id;
        public String subject;
        /** User name of the author */
        public String author;
        public long date;
        public String message;
        public List<File> attachments = new ArrayList<>();
        public List<Post> children = new ArrayList<>();
    }

    public static final class PrintJob {
        public long id;
        public String fileUrl;
        public String user;
    }

    /** A download takes DOWNLOAD_PARTS × DOWNLOAD_PART_MILLIS ms. */
    private static final int DOWNLOAD_PARTS = 4;
    private static final long DOWNLOAD_PART_MILLIS = 400;

    private final AuthenticationService authentication;
    public final State state;

    public MoodleService(AuthenticationService authentication) throws IOException {
        this.authentication = authentication;
        this.state = new Gson().fromJson(Backend.data("moodle.json"), State.class);
    }

    @Override
    public synchronized Struct call(String method, Protocol args, Backend.Call call) throws Exception {
        String user = authentication.requireSession(call);
        switch (method) {
            case "getCourseFiles": {
                Course course = course(Backend.readRequest(args, MoodleSimpleIdRequest.ADAPTER).id);
                List<MoodleFile2> files = new ArrayList<>();
                for (File file : course.files) {
                    files.add(toThrift(file));
                }
                return new MoodleCourseFilesResponse2.Builder().files(files).build();
            }
            case "getAssignments": {
                Course course = course(Backend.readRequest(args, MoodleSimpleIdRequest.ADAPTER).id);
                List<MoodleAssignment2> assignments = new ArrayList<>();
                for (Assignment assignment : course.assignments) {
                    assignments.add(new MoodleAssignment2.Builder().name(assignment.name).dueDate(assignment.dueDate).build());
                }
                return new MoodleAssignmentsResponse2.Builder().assignments(assignments).build();
            }
            case "getGrades": {
                Course course = course(Backend.readRequest(args, MoodleSimpleIdRequest.ADAPTER).id);
                List<MoodleGrade2> grades = new ArrayList<>();
                for (Grade grade : course.grades.getOrDefault(user, new ArrayList<>())) {
                    grades.add(new MoodleGrade2.Builder().name(grade.name).grade(grade.grade).build());
                }
                return new MoodleGradesResponse2.Builder().grades(grades).build();
            }
            case "getPosts": {
                String id = Backend.readRequest(args, MoodleSimpleIdRequest.ADAPTER).id;
                for (Discussion discussion : state.discussions) {
                    if (discussion.id.equals(id)) {
                        return new MoodleForumPostsResponse2.Builder().postsTree(toThrift(discussion.root)).build();
                    }
                }
                throw new Backend.HttpStatus(404);
            }
            case "submitPost": {
                MoodleSubmitPostRequest2 request = Backend.readRequest(args, MoodleSubmitPostRequest2.ADAPTER);
                Post parent = request.isDiscussion ? null : post(request.id);
                if (parent == null) {
                    throw new Backend.HttpStatus(request.isDiscussion ? 400 : 404);
                }
                Post reply = new Post();
                reply.id = "p" + (countPosts() + 1);
                reply.subject = request.subject;
                reply.author = user;
                reply.date = System.currentTimeMillis();
                reply.message = request.message;
                parent.children.add(reply);
                return new MoodleSubmitPostResponse2.Builder().postId(reply.id).build();
            }
            case "printFile": {
                String fileUrl = Backend.readRequest(args, MoodlePrintFileRequest2.ADAPTER).fileUrl;
                if (file(fileUrl, null) == null) {
                    throw new Backend.HttpStatus(404);
                }
                PrintJob job = new PrintJob();
                job.id = state.printJobs.size() + 1;
                job.fileUrl = fileUrl;
                job.user = user;
                state.printJobs.add(job);
                return new MoodlePrintFileResponse2.Builder().printJobId(job.id).build();
            }
            default:
                throw new Backend.HttpStatus(404);
        }
    }

    /** The file downloads. */
    @Override
    public void handle(Backend.Call call) throws IOException {
        File file;
        try {
            authentication.requireSession(call);
            synchronized (this) {
                file = "download_file".equals(call.query("action")) ? file(call.query("file_url"), call.query("course_id")) : null;
            }
        } catch (Backend.HttpStatus e) {
            call.reply(e.status, "text/plain", new byte[0]);
            return;
        }
        if (file == null) {
            call.reply(404, "text/plain", new byte[0]);
            return;
        }
        // Sent in parts, as over a network, so that the app shows the progress (and can cancel)
        byte[] body = file.content.getBytes(StandardCharsets.UTF_8);
        call.setHeader("Content-Type", "pdf".equals(file.extension) ? "application/pdf" : "text/plain");
        try (OutputStream out = call.exchange.getResponseBody()) {
            call.exchange.sendResponseHeaders(200, body.length);
            for (int part = 0; part < DOWNLOAD_PARTS; part++) {
                out.write(body, part * body.length / DOWNLOAD_PARTS, (part + 1) * body.length / DOWNLOAD_PARTS - part * body.length / DOWNLOAD_PARTS);
                out.flush();
                Thread.sleep(DOWNLOAD_PART_MILLIS);
            }
        } catch (IOException | InterruptedException e) {
            // the app cancelled the download
        } finally {
            call.exchange.close();
        }
    }

    private Course course(String id) {
        for (Course course : state.courses) {
            if (course.id.equals(id)) {
                return course;
            }
        }
        throw new Backend.HttpStatus(404);
    }

    /** A file of the course (any course when null), or an attachment in its discussions. */
    private File file(String url, String courseId) {
        for (Course course : state.courses) {
            if (courseId == null || course.id.equals(courseId)) {
                for (File file : course.files) {
                    if (file.url.equals(url)) {
                        return file;
                    }
                }
            }
        }
        for (Discussion discussion : state.discussions) {
            if (courseId == null || discussion.courseId.equals(courseId)) {
                File found = attachment(discussion.root, url);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static File attachment(Post post, String url) {
        for (File file : post.attachments) {
            if (file.url.equals(url)) {
                return file;
            }
        }
        for (Post child : post.children) {
            File found = attachment(child, url);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The post with this id, in any discussion, or null. */
    public synchronized Post post(String id) {
        for (Discussion discussion : state.discussions) {
            Post found = post(discussion.root, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Post post(Post post, String id) {
        if (post.id.equals(id)) {
            return post;
        }
        for (Post child : post.children) {
            Post found = post(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private int countPosts() {
        int count = 0;
        for (Discussion discussion : state.discussions) {
            count += countPosts(discussion.root);
        }
        return count;
    }

    private static int countPosts(Post post) {
        int count = 1;
        for (Post child : post.children) {
            count += countPosts(child);
        }
        return count;
    }

    private static MoodleFile2 toThrift(File file) {
        return new MoodleFile2.Builder().name(file.name).extension(file.extension).url(file.url).build();
    }

    private MoodlePost2 toThrift(Post post) {
        List<MoodleFile2> attachments = new ArrayList<>();
        for (File file : post.attachments) {
            attachments.add(toThrift(file));
        }
        List<MoodlePost2> children = new ArrayList<>();
        for (Post child : post.children) {
            children.add(toThrift(child));
        }
        String name = state.people.getOrDefault(post.author, post.author);
        return new MoodlePost2.Builder()
                .postId(post.id)
                .subject(post.subject)
                .date(post.date)
                .message(post.message)
                .canReply(true)
                .attachments(attachments)
                .children(children)
                .author(new MoodlePerson2.Builder().userFullName(name).url("https://moodle.valrivik.org/user/profile.php?id=" + post.author).build())
                .build();
    }
}
