// Stand-in for the vendor's attendance-file picker helpers: version ids to the boids of their files.
package kd.wtc.wtbs.business.util.attfilef7;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.attfile.AttFileQueryService;

public final class AttFileF7Utils {
    private AttFileF7Utils() {
    }

    /** The boid of each stored version, in the order given; unknown versions are left out. */
    public static List<Long> batchQueryAttFileBoidByVid(List<Long> vids) {
        List<Long> boids = new ArrayList<>(vids.size());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(AttFileQueryService.ENTITY_ATT_FILE);
        for (Long vid : vids) {
            DynamicObject version = helper.loadSingle(vid);
            if (version != null) {
                boids.add(AttFileQueryService.boidOf(version));
            }
        }
        return boids;
    }
}
