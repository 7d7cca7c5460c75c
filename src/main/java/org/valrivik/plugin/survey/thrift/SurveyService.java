package org.valrivik.plugin.survey.thrift;

import com.microsoft.thrifty.service.ServiceMethodCallback;

/**
 * Survey service definition
 */
public interface SurveyService {
  /**
   * Returns a form, with the answers the user has stored
   */
  void getForm(SurveyFormRequest request, ServiceMethodCallback<SurveyFormResponse> callback);

  /**
   * Submits the answers of a form
   */
  void submit(SurveySubmissionRequest request, ServiceMethodCallback<SurveySubmissionResponse> callback);
}
