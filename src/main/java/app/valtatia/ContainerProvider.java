/*
 * Supplies the current list of Container objects through one method.
 */
package app.valtatia;

import com.altatix.valtatia.net.Container;

import java.util.List;

public interface ContainerProvider {

    List<Container> listContainers();
}
