/*
 * Registers, when the worker is created, how the two forum calls are built. Each call class is
 * bound to its own in-memory cache whose factory turns the request object r into an
 * ObservableThriftCall. That ObservableThriftCall wraps a MoodleServiceClient call of the matching
 * type. The request is cast to that call's request type, so passing any other request type fails
 * with a ClassCastException when the call is built.
 */
package org.valrivik.plugin.moodle.android;

import android.os.Bundle;

import org.valrivik.platform.android.cache.GenericInMemoryCache;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.plugin.moodle.thrift.MoodleForumPostsResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleServiceClient;
import org.valrivik.plugin.moodle.thrift.MoodleSimpleIdRequest;
import org.valrivik.plugin.moodle.thrift.MoodleSubmitPostRequest2;
import org.valrivik.plugin.moodle.thrift.MoodleSubmitPostResponse2;

/**
 * Binds the forum calls: the posts of a discussion, and the submission of a post.
 */
public class MoodleForumWorker extends ValriVikWorker {

    /**
     * The same limit is handed to both caches below, and each call class gets a separate cache.
     */
    private static final int MEMORY_CACHE_MAX_SIZE = 30;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The thrift call is created inside a supplier, so a new GetPostsCall is made each time
        // the ObservableThriftCall asks for one, not once here.
        bindCall(MoodleServiceClient.GetPostsCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, r ->
                new ObservableThriftCall<MoodleForumPostsResponse2>(getContext(),
                        () -> new MoodleServiceClient.GetPostsCall((MoodleSimpleIdRequest) r, getDummyCallback()),
                        getThriftRequestInfo(),
                        a -> false,
                        r)));

        // Posting goes through the same caching factory as reading; r here must be the
        // MoodleSubmitPostRequest2 itself.
        bindCall(MoodleServiceClient.SubmitPostCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, r ->
                new ObservableThriftCall<MoodleSubmitPostResponse2>(getContext(),
                        () -> new MoodleServiceClient.SubmitPostCall((MoodleSubmitPostRequest2) r, getDummyCallback()),
                        getThriftRequestInfo(),
                        a -> false,
                        r)));
    }
}
