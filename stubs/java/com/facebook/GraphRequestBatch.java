// Stand-in for the Facebook SDK's GraphRequestBatch: runs its requests one after another.
package com.facebook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GraphRequestBatch {

    private final List<GraphRequest> mRequests;

    public GraphRequestBatch(GraphRequest... requests) {
        mRequests = new ArrayList<GraphRequest>(Arrays.asList(requests));
    }

    /** One response per request, in order. */
    public List<GraphResponse> executeAndWait() {
        List<GraphResponse> responses = new ArrayList<GraphResponse>();
        for (GraphRequest request : mRequests) {
            responses.add(request.executeAndWait());
        }
        return responses;
    }
}
