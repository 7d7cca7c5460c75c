package org.valrivik.plugin.moodle.thrift;

import com.microsoft.thrifty.service.ServiceMethodCallback;

/**
 * Moodle service definition
 */
public interface MoodleService {
  /**
   * Returns the files of a course
   */
  void getCourseFiles(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleCourseFilesResponse2> callback);

  /**
   * Returns the assignments of a course
   */
  void getAssignments(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleAssignmentsResponse2> callback);

  /**
   * Returns the user's grades in a course
   */
  void getGrades(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleGradesResponse2> callback);

  /**
   * Returns the posts of a discussion, as a tree
   */
  void getPosts(MoodleSimpleIdRequest request, ServiceMethodCallback<MoodleForumPostsResponse2> callback);

  /**
   * Adds a post: a reply, or a new discussion
   */
  void submitPost(MoodleSubmitPostRequest2 request, ServiceMethodCallback<MoodleSubmitPostResponse2> callback);

  /**
   * Prepares a file for printing
   */
  void printFile(MoodlePrintFileRequest2 request, ServiceMethodCallback<MoodlePrintFileResponse2> callback);
}
