package app.valtatia;

import com.altatix.valtatia.net.RunSockets;

public interface SocketFactory {

    /**
     * memberId is a boxed Long and may be null, while the port is a primitive and never is.
     */
    RunSockets openSockets(
        Long memberId,
        String targetHost,
        long targetTcpPort
    );
}
