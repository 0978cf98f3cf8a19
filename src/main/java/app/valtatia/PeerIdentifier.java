package app.valtatia;

import com.altatix.valtatia.model.Deployable;
import com.altatix.valtatia.model.NetPeer;
import com.altatix.valtatia.net.Connection;

import java.util.List;

public interface PeerIdentifier {

    /**
     * Maps one connection to a NetPeer, given the deployed boards.
     */
    NetPeer identify(Connection target, List<Deployable> boards);
}
