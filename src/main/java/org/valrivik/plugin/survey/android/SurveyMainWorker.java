/*
 * Registers two call factories with the worker base in onCreate. Each bindCall pairs a call class
 * with a GenericInMemoryCache bounded by MEMORY_CACHE_MAX_SIZE whose factory turns a request r
 * into an ObservableThriftCall; the Thrift call object itself is made by a supplier.
 * SubmitCallFragment relies on the SubmitCall binding when it asks for a call.
 */
package org.valrivik.plugin.survey.android;

import android.os.Bundle;

import org.valrivik.platform.android.cache.GenericInMemoryCache;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.plugin.survey.thrift.SurveyFormRequest;
import org.valrivik.plugin.survey.thrift.SurveyFormResponse;
import org.valrivik.plugin.survey.thrift.SurveyServiceClient;
import org.valrivik.plugin.survey.thrift.SurveySubmissionRequest;
import org.valrivik.plugin.survey.thrift.SurveySubmissionResponse;

/**
 * Binds the survey calls: one getForm call per SurveyFormRequest, kept in memory only (the screen
 * attaches its answers to the reply it was given), and one submit call per submission.
 */
public class SurveyMainWorker extends ValriVikWorker {

    /**
     * Bound passed to both caches; each call kind has its own cache with this limit.
     */
    private static final int MEMORY_CACHE_MAX_SIZE = 30;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // r arrives untyped and is cast to SurveyFormRequest inside the supplier, so a request of
        // another type fails with ClassCastException when that supplier runs.
        bindCall(SurveyServiceClient.GetFormCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, r ->
                new ObservableThriftCall<SurveyFormResponse>(getContext(),
                        () -> new SurveyServiceClient.GetFormCall((SurveyFormRequest) r, getDummyCallback()),
                        getThriftRequestInfo(),
                        a -> false,
                        r)));

        // Same shape as the getForm binding; SubmitCallFragment calls invalidateCache on the call
        // it gets from here before subscribing.
        bindCall(SurveyServiceClient.SubmitCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, r ->
                new ObservableThriftCall<SurveySubmissionResponse>(getContext(),
                        () -> new SurveyServiceClient.SubmitCall((SurveySubmissionRequest) r, getDummyCallback()),
                        getThriftRequestInfo(),
                        a -> false,
                        r)));
    }
}
