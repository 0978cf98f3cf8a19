package app.valtatia;

import com.altatix.valtatia.net.RunSockets;

public interface SocketFactory {

    /**
     * pid is a boxed Long and may be null, while startMillis is a primitive and never is.
     */
    RunSockets openSockets(
        Long pid,
        String dir,
        long startMillis
    );
}
