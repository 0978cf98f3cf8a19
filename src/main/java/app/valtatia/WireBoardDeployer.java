/*
 * Deploys a list of Deployable items, finds a WireBoard by group key and deployable id, and
 * publishes a topology built from peers, wires and flows.
 */
package app.valtatia;

import com.altatix.valtatia.model.Deployable;
import com.altatix.valtatia.model.NetFlow;
import com.altatix.valtatia.model.NetPeer;
import com.altatix.valtatia.model.NetWire;
import com.altatix.valtatia.model.WireBoard;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface WireBoardDeployer {

    /**
     * Suspends through the continuation and completes with Unit, so callers get no value back.
     */
    Object deploy(List<Deployable> deployables, Continuation<? super Unit> continuation);

    WireBoard findBoard(String groupKey, String deployableId);

    void publishTopology(List<NetPeer> peers, List<NetWire> wires, List<NetFlow> flows);
}
