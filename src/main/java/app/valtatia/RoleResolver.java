package app.valtatia;

import com.altatix.valtatia.model.Role;
import com.altatix.valtatia.read.RunTraits;

public interface RoleResolver {

    /**
     * Maps a run's traits to a Role.
     */
    Role role(RunTraits traits);
}
