// Stand-in for Unity's engine class, which Unity hands in when it loads the plug-in. It is
// compiled here for the build, the example and the tests, and left out of the plug-in's jar.
// It prints each message on one line and keeps the lines in order in `messages`.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + " " + method + " " + message;
        System.out.println(line);
        messages.add(line);
    }
}
