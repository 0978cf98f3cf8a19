package app.valtatia

import com.altatix.valtatia.auto.TapPlan
import com.altatix.valtatia.model.Deployable
import com.altatix.valtatia.model.Role
import com.altatix.valtatia.model.TapView

/**
 * Planning logic for taps: given the deployables, the current taps, and a set of
 * run ids to leave out, [planTaps] decides which automatic taps are stale, which
 * kept taps need a new name, and which wanted fronts still have no tap.
 */
internal object TapPlanner {

  /**
   * @param deployables    all deployables
   * @param taps           every current tap
   * @param closingRunIds  run ids whose deployables are left out of the wanted fronts
   */
  fun planTaps(
    deployables: List<Deployable>,
    taps: List<TapView>,
    closingRunIds: Set<String>,
  ): TapPlan {
    // Only API deployables with an app URL are wanted. A deployable with no run is always wanted,
    // whatever closingRunIds holds.
    val wantedFronts = deployables.filter { d ->
      d.role == Role.API && d.appUrl != null && (d.run == null || d.run !in closingRunIds)
    }

    val staleTapIds = mutableListOf<String>()
    val renamedTaps = LinkedHashMap<String, String>()
    for (tap in taps.filter { it.auto }) {
      val matchingFront = wantedFronts.find { it.id == tap.deployable }
      // A tap stays only if its front is still wanted and the normalized URL equals its target. A
      // URL that fails to normalize counts as changed, and front taps must also keep door equal to
      // port.
      val stillSameTarget = matchingFront != null &&
        runCatching { TargetParser.normalizeTarget(matchingFront.appUrl!!) }.getOrNull() == tap.target &&
        (!tap.front || matchingFront.door == tap.port)
      when {
        !stillSameTarget -> staleTapIds += tap.id
        // stillSameTarget being true implies matchingFront is non-null here.
        matchingFront.name != tap.name -> renamedTaps[tap.id] = matchingFront.name
      }
    }

    val liveTaps = taps.filterNot { it.id in staleTapIds }
    // Any remaining tap for a front, automatic or not, means no new tap is wanted.
    val wantedApis = wantedFronts.filter { f -> liveTaps.none { it.deployable == f.id } }
    return TapPlan(staleTapIds, renamedTaps, wantedApis)
  }
}
