/*
 * Supplies the current list of Connection objects through one method.
 */
package app.valtatia;

import com.altatix.valtatia.net.Connection;

import java.util.List;

public interface ConnectionProvider {

    List<Connection> listConnections();
}
