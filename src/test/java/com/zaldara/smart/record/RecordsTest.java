package com.zaldara.smart.record;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.zaldara.smart.R;
import com.zaldara.smart.card.LockFixture;
import com.zaldara.smart.mvp.device.activity.LockOpenRecordsActivity;
import com.zaldara.smart.mvp.device.activity.WarningRecordsActivity;
import com.zaldara.smart.utils.SharedPreferencesUtils;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/** J66-J69: a lock's unlock records and the account's alarm messages, grouped by day, against the stand-in. */
public class RecordsTest extends LockFixture {
    private static final String PHONE = "13800000001";

    /** A time on a day before today (local time), at 10:minute. */
    private static long at(int daysAgo, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static String day(int daysAgo) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(at(daysAgo, 0)));
    }

    private static String dayOf(JsonObject record) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(record.getAsJsonObject("CREAT_TIME").get("time").getAsLong()));
    }

    private static int days(LockOpenRecordsActivity records) {
        return ((SwipeRecyclerView) records.findViewById(R.id.rv_open_records)).getOriginAdapter().getItemCount();
    }

    private static String shownDay(Activity activity, int i) {
        return rowText(row(activity, R.id.rv_open_records, i), R.id.tv_record_day);
    }

    /**
     * The user drags the list to its end: the list loads more when it scrolls there while dragged, so
     * the test brings the end into view and reports the drag and the scroll as RecyclerView does.
     */
    private static void dragToEnd(Activity activity) {
        SwipeRecyclerView list = activity.findViewById(R.id.rv_open_records);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        row(activity, R.id.rv_open_records, 0);
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_DRAGGING);
        list.onScrolled(0, 1);
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
    }

    /**
     * A finger pulling the list down from its top and letting go. The spinner then slides into place;
     * Robolectric runs that animation but does not tell the view it ended (View.onAnimationEnd, which a
     * drawn frame calls), and that is where the spinner starts the refresh, so the test calls it.
     */
    private static void pullDown(SwipeRefreshLayout pull) throws Exception {
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int i = 1; i <= 10; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, 10 + 40 * i, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, 410, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Method ended = View.class.getDeclaredMethod("onAnimationEnd");
        ended.setAccessible(true);
        for (int i = 0; i < pull.getChildCount(); i++) {
            if (pull.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                ended.invoke(pull.getChildAt(i));
            }
        }
    }

    private LockOpenRecordsActivity records() throws Exception {
        return open(lockScreen(), R.id.rl_lock_record, LockOpenRecordsActivity.class);
    }

    @Test
    public void showsUnlockRecordsByDayPageByPage() throws Exception {
        seedLock();
        for (int i = 0; i < 5; i++) {
            server.addUnlockRecord(SN, "张三", "指纹开锁", at(2, i));
        }
        for (int i = 0; i < 20; i++) {
            server.addUnlockRecord(SN, "李四", "卡片开锁", at(1, i));
        }
        LockOpenRecordsActivity records = records();
        waitFor(() -> days(records) == 1);
        View first = row(records, R.id.rv_open_records, 0);
        assertEquals(day(1), rowText(first, R.id.tv_record_day));
        assertEquals(20, ((ViewGroup) first.findViewById(R.id.ll_record_rows)).getChildCount());
        assertEquals("李四", rowText(first, R.id.tv_open_record_name));
        assertEquals("卡片开锁", rowText(first, R.id.tv_open_record_type));
        assertEquals("10:19:00", rowText(first, R.id.tv_open_record_time));

        dragToEnd(records);
        waitFor(() -> days(records) == 2);
        assertEquals(day(2), shownDay(records, 1));
        assertEquals(5, ((ViewGroup) row(records, R.id.rv_open_records, 1).findViewById(R.id.ll_record_rows)).getChildCount());

        server.addUnlockRecord(SN, "王五", "密码开锁", System.currentTimeMillis());
        ((RecyclerView) records.findViewById(R.id.rv_open_records)).scrollToPosition(0);
        row(records, R.id.rv_open_records, 0);
        pullDown(records.findViewById(R.id.swipeRefresh_open_records));
        waitFor(() -> day(0).equals(shownDay(records, 0)));
        assertEquals(2, days(records));
        assertEquals(day(1), shownDay(records, 1));
    }

    @Test
    public void deletesADaysUnlockRecordsAfterConfirming() throws Exception {
        seedLock();
        server.addUnlockRecord(SN, "张三", "指纹开锁", at(2, 0));
        server.addUnlockRecord(SN, "李四", "卡片开锁", at(1, 0));
        server.addUnlockRecord(SN, "李四", "卡片开锁", at(1, 1));
        LockOpenRecordsActivity records = records();
        waitFor(() -> days(records) == 2);
        row(records, R.id.rv_open_records, 0).findViewById(R.id.tv_record_day_del).performClick();
        confirm("确定要删除当天记录吗?");
        waitForToast("删除成功");
        assertEquals(1, server.unlockRecords.get(SN).size());
        assertEquals(day(2), dayOf(server.unlockRecords.get(SN).get(0)));
        waitFor(() -> days(records) == 1);
        assertEquals(day(2), shownDay(records, 0));
    }

    @Test
    public void showsAlarmMessagesByDay() throws Exception {
        logIn(PHONE);
        server.addAlarmMessage(PHONE, "低电量", "前门电量低于20%", "电量", at(2, 0));
        server.addAlarmMessage(PHONE, "防撬报警", "前门被撬", "报警", at(1, 5));
        WarningRecordsActivity warnings = start(WarningRecordsActivity.class, new Intent());
        waitFor(() -> items(warnings, R.id.rv_open_records) == 2);
        View first = row(warnings, R.id.rv_open_records, 0);
        assertEquals(day(1), rowText(first, R.id.tv_record_day));
        assertEquals("防撬报警", rowText(first, R.id.tv_warning_record_title));
        assertEquals("前门被撬", rowText(first, R.id.tv_warning_record_content));
        assertEquals("10:05:00", rowText(first, R.id.tv_warning_record_time));
        assertEquals(day(2), shownDay(warnings, 1));
    }

    @Test
    public void deletesADaysAlarmMessagesAfterConfirming() throws Exception {
        logIn(PHONE);
        server.addAlarmMessage(PHONE, "低电量", "前门电量低于20%", "电量", at(2, 0));
        server.addAlarmMessage(PHONE, "防撬报警", "前门被撬", "报警", at(1, 5));
        WarningRecordsActivity warnings = start(WarningRecordsActivity.class, new Intent());
        waitFor(() -> items(warnings, R.id.rv_open_records) == 2);
        row(warnings, R.id.rv_open_records, 1).findViewById(R.id.tv_record_day_del).performClick();
        confirm("确定要删除当天记录吗?");
        waitForToast("删除成功");
        assertEquals(1, server.alarmMessages.get(PHONE).size());
        assertEquals("防撬报警", server.alarmMessages.get(PHONE).get(0).get("TITLE").getAsString());
        waitFor(() -> items(warnings, R.id.rv_open_records) == 1);
    }

    @Test
    public void recordScreensShowEmptyListsAndRefusals() throws Exception {
        // A lock without records shows the empty view.
        seedLock();
        LockOpenRecordsActivity records = records();
        waitFor(() -> records.findViewById(R.id.rl_open_records_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, days(records));

        // Records of a lock the account does not hold are refused.
        start(LockOpenRecordsActivity.class, new Intent().putExtra("dev_sn", "665544332211"));
        waitForToast("设备不存在");

        // Alarm messages after the session has ended are refused.
        server.addAlarmMessage(PHONE, "低电量", "前门电量低于20%", "电量", at(1, 0));
        SharedPreferencesUtils.INSTANCE.putString(PHONE, "expired");
        WarningRecordsActivity warnings = start(WarningRecordsActivity.class, new Intent());
        waitForToast("登录已失效,请重新登录");
        assertEquals(0, items(warnings, R.id.rv_open_records));
    }
}
