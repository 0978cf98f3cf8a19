package app.valtatia;

import com.altatix.valtatia.model.Deployable;
import com.altatix.valtatia.model.NetPeer;
import com.altatix.valtatia.net.Connection;

import java.util.List;

public interface PeerIdentifier {

    /**
     * Maps one connection to a NetPeer, given the booted mobiles.
     */
    NetPeer identify(Connection connection, List<Deployable> bootedMobiles);
}
