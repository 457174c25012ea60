package tmpmon;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.telephony.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import java.util.Collections;
import ec.europa.eu.smartmonitor.db.SessionDataSource;
import ec.europa.eu.smartmonitor.measures.*;
import ec.europa.eu.smartmonitor.domain.interfaces.*;
import static org.robolectric.Shadows.shadowOf;
@RunWith(RobolectricTestRunner.class)
public class ScratchLteTest {
  @Test public void t() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
    shadowOf(tm).setAllCellInfo(Collections.<CellInfo>singletonList(CellInfoLteBuilder.newBuilder().setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(777).setTac(5).setPci(3).setMcc("222").setMnc("01").build()).build()));
    MeasureSession s = new MeasureSession(SessionDataSource.getInstance(), "d","a","1","it","22201","T",-1,1,-1,true); s.SaveSession();
    ISignalSource src = s.AddSource(s.createTelephonySource(new Location("gps"), Long.MAX_VALUE, tm, app));
    System.out.println("SCR lte id=" + src.getUniqueId() + " sourceId=" + src.getSourceId());
  }
}
