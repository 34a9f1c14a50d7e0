package dk.velrilia.projects.midttrafik.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import com.velrilia.ticketappframework.services.mticket.mTicketBaseResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketProductCatalogResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.TestSupport;
import dk.velrilia.projects.midttrafik.utils.Tools;

/** The mends of issue 3 that need no registered phone. */
@RunWith(RobolectricTestRunner.class)
public class MendsTest
{
    @Test
    @Config(qualifiers = "xhdpi")
    public void dipAndPxConvertByTheDensity()
    {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(20f, Tools.dipToPx(context, 10), 0.001f);
        assertEquals(5f, Tools.pxToDip(context, 10), 0.001f);
    }

    @Test
    public void failedCatalogShowsTheNoTicketsText() throws Exception
    {
        TestSupport.startServer();
        MainActivity main = TestSupport.launch(MainActivity.class, null);
        mTicketProductCatalogResponse failed = new mTicketProductCatalogResponse();
        Field code = mTicketBaseResponse.class.getDeclaredField("returnCode");
        code.setAccessible(true);
        code.setInt(failed, 1000);
        main.onProductCatalog.sendMessage(main.onProductCatalog.obtainMessage(0, failed));
        TestSupport.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.noItemsText).getVisibility());
    }
}
