package app.valtatia;

import com.altatix.valtatia.model.Role;
import com.altatix.valtatia.read.RunTraits;

public interface RoleResolver {

    /**
     * Maps a RunTraits value, passed as read, to a Role.
     */
    Role role(RunTraits read);
}
