/*
 * Joins tap lookup, wire recording and board deployment into one closeable session that also
 * reports its current WireBoard.
 */
package app.valtatia;

import com.altatix.valtatia.model.WireBoard;

public interface WireSession extends AutoCloseable, TapGateway, WireRecorder, WireBoardDeployer {

    WireBoard currentBoard();
}
