// Stand-in for Google Play services' NodeApi: phone and watch code share one process here, so the
// network is this process's node and one connected peer standing for the other side.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.List;

public class NodeApi {
    static final Node LOCAL_NODE = new Node("local-node");
    static final Node PEER_NODE = new Node("peer-node");

    public interface NodeListener {
        void onPeerConnected(Node peer);

        void onPeerDisconnected(Node peer);
    }

    public interface GetConnectedNodesResult extends Result {
        List<Node> getNodes();
    }

    NodeApi() {
    }

    /** The peer stays connected for the life of the process, so a node listener is never called. */
    public PendingResult<Status> addListener(GoogleApiClient client, NodeListener listener) {
        return new PendingResult<>(Status.SUCCESS);
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return new PendingResult<>(new GetConnectedNodesResult() {
            @Override
            public List<Node> getNodes() {
                return Collections.singletonList(PEER_NODE);
            }

            @Override
            public Status getStatus() {
                return Status.SUCCESS;
            }
        });
    }
}
