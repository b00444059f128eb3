package nl.bravobit.ffmpeg;

/**
 * Stand-in for the FFmpeg library's task handle, which no registry serves: only the type, since the
 * app declares a map of recording tasks and nothing calls a task.
 */
public interface FFtask {
}
