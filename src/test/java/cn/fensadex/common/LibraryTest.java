package cn.fensadex.common;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    static class Listener {
        List<Object> got = new ArrayList<Object>();
        @EventBus.Subscriber private void onStatus(AppStatus status) { got.add(status); }
        @EventBus.Subscriber private void onAny(Object event) { got.add("any"); }
        private void notMarked(AppStatus status) { got.add("unmarked"); }
    }

    @Test
    public void eventBusDeliversToMatchingSubscribersUntilUnregistered() {
        Listener listener = new Listener();
        EventBus.shared().register(listener);
        EventBus.shared().post(AppStatus.RESUMED);
        EventBus.shared().post(NetworkStatus.WIFI);
        EventBus.shared().unregister(listener);
        EventBus.shared().post(AppStatus.PAUSED);
        assertEquals(List.of(AppStatus.RESUMED, "any", "any"), sorted(listener.got));
    }

    private static List<Object> sorted(List<Object> got) {
        List<Object> list = new ArrayList<Object>(got);
        list.sort((a, b) -> a.toString().compareTo(b.toString()));
        return list;
    }

    @Test
    public void stringToMapSplitsPairs() {
        Map<String, String> map = CommonTool.stringToMap("access_token=at.1&expires_in=604800&flag");
        assertEquals("at.1", map.get("access_token"));
        assertEquals("604800", map.get("expires_in"));
        assertEquals("", map.get("flag"));
    }

    @Test
    public void md5IsLowercaseHex() {
        assertEquals("5f4dcc3b5aa765d61d8327deb882cf99", CommonTool.md5("password"));
    }
}
