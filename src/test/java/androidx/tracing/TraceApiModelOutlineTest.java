package androidx.tracing;

import android.content.Context;
import android.view.inputmethod.EditorInfo;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TraceApiModelOutlineTest
{
    @Test
    public void eachOutlineReachesItsFrameworkMember()
    {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(Trace$$ExternalSyntheticApiModelOutline0.m(new DrawerLayout(context)));

        EditorInfo editorInfo = new EditorInfo();
        Trace$$ExternalSyntheticApiModelOutline0.m(editorInfo, new String[] {"image/png"});
        assertArrayEquals(new String[] {"image/png"}, editorInfo.contentMimeTypes);

        int[] styleable = {android.R.attr.orientation};
        Trace$$ExternalSyntheticApiModelOutline0.m(new RecyclerView(context), context, styleable, null, context.obtainStyledAttributes(styleable), 0, 0);
        Trace$$ExternalSyntheticApiModelOutline0.m(new ViewPager2(context), context, styleable, null, context.obtainStyledAttributes(styleable), 0, 0);
    }
}
