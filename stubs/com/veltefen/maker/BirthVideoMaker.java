// Stand-in for the app's native ffmpeg wrapper: runs Debian's ffmpeg (on PATH) with the same arguments.
package com.veltefen.maker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BirthVideoMaker {

    /**
     * args[0] is the program name the native wrapper took ("ve"); the rest go to ffmpeg. Waits for
     * it and returns its exit code, -1 when it could not be run.
     */
    public int makeBirthVid(String[] args) {
        List<String> command = new ArrayList<String>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(args).subList(1, args.length));
        try {
            Process process = new ProcessBuilder(command)
                    .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                    .redirectError(ProcessBuilder.Redirect.INHERIT)
                    .start();
            // no input: ffmpeg would otherwise wait for keys on stdin
            process.getOutputStream().close();
            return process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
