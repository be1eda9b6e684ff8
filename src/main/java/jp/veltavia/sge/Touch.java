/*
 * Packs each touch MotionEvent into one static int buffer and hands it to native code through
 * JNI.onListenerResult. The first four slots hold the engine's two system-event values, the event
 * kind and a pointer count. From slot 4 on, each pointer takes three slots for its id, x and y,
 * with the coordinates truncated to int.
 */
package jp.veltavia.sge;

import android.view.MotionEvent;

final class Touch
{
    /** 扱えるタッチの最大数 */
    private final static int MAX_TOUCHINFO=10;

    /**
     * Ten pointers of three slots plus four header slots gives 34, and pointer 9, the last, uses
     * slots 31 to 33. Every call reuses the buffer, so slots that are not written keep values from
     * earlier events.
     */
    private static int touchInfo[] = new int[MAX_TOUCHINFO*3+2+2];

    private Touch(){}

    public static boolean onTouchEvent(MotionEvent event, SGE sge)
    {
        final int event_action = event.getAction();
        final int actionIndex = event.getActionIndex();
        int count = event.getPointerCount();
        if(count>MAX_TOUCHINFO){count=MAX_TOUCHINFO;}

        int i;

        int sgeSysEventL = sge.getSysEventNativeClassL();
        int sgeSysEventH = sge.getSysEventNativeClassH();

        // The mask strips the pointer index bits, so a second finger going down arrives as
        // ACTION_POINTER_DOWN whatever its index.
        switch(event_action&MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                {
                    // Down and up report only the pointer that changed; cancel is sent as an up.
                    touchInfo[0]=sgeSysEventL; touchInfo[1]=sgeSysEventH; touchInfo[2]=JNI.OnTouchDown;touchInfo[3]=1;
                    touchInfo[4] = event.getPointerId(actionIndex);
                    touchInfo[5] = (int) event.getX(actionIndex);
                    touchInfo[6] = (int) event.getY(actionIndex);
                }
                JNI.onListenerResult(touchInfo);
                break;
            case MotionEvent.ACTION_MOVE:
                {
                    touchInfo[0]=sgeSysEventL; touchInfo[1]=sgeSysEventH; touchInfo[2]=JNI.OnTouchMove;touchInfo[3]=count;
                    for (i=0; i<count; i++) {
                        touchInfo[numberToIndex(i)] = event.getPointerId(i);
                        touchInfo[numberToIndexX(i)] = (int)event.getX(i);
                        touchInfo[numberToIndexY(i)] = (int)event.getY(i);
                    }
                }
                JNI.onListenerResult(touchInfo);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                {
                    touchInfo[0]=sgeSysEventL; touchInfo[1]=sgeSysEventH; touchInfo[2]=JNI.OnTouchUp;touchInfo[3]=1;
                    // An up event writes only the id, so slots 5 and 6 keep whatever the last down
                    // or move left there.
                    touchInfo[4] = event.getPointerId(actionIndex);
                }
                JNI.onListenerResult(touchInfo);
                break;
            case MotionEvent.ACTION_CANCEL:
                Debug.logI("onTouchEvent : MotionEvent.ACTION_CANCEL");
                {
                    touchInfo[0]=sgeSysEventL; touchInfo[1]=sgeSysEventH; touchInfo[2]=JNI.OnTouchUp;touchInfo[3]=1;
                    touchInfo[4] = Integer.MAX_VALUE;
                }
                JNI.onListenerResult(touchInfo);
                break;
        }

        // Every event is reported as consumed, including actions that fall through the switch and
        // send nothing.
        return true;
    }

    private static int numberToIndex(int a)
    {
        // Pointer n's id lands in slot 3n+4, so pointer 2 has its id in slot 10, x in 11 and y in
        // 12.
        return a*3+4;
    }
    private static int numberToIndexX(int a)
    {
        return a*3+5;
    }
    private static int numberToIndexY(int a)
    {
        return a*3+6;
    }
}
