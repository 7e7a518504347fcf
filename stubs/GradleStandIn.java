// Stands in for the `gradle` command (there is no Gradle installation or Android SDK here): builds the
// project in a folder in-process with ProjectBuilder and the real Android Gradle plugin, runs the named
// tasks' actions in the order given, then ends the build as Gradle does.
// Usage: java -cp <classpath> stubs/GradleStandIn.java <projectDir> <task>...
// A task's dependencies are not run (AGP's own tasks would need the Android SDK); name them to run them.

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.gradle.BuildResult;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.GradleInternal;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.provider.Provider;
import org.gradle.api.services.BuildServiceRegistration;
import org.gradle.api.services.internal.BuildServiceProvider;
import org.gradle.internal.build.event.BuildEventListenerRegistryInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.gradle.tooling.Failure;
import org.gradle.tooling.events.OperationCompletionListener;
import org.gradle.tooling.events.task.TaskFailureResult;
import org.gradle.tooling.events.task.TaskFinishEvent;
import org.gradle.tooling.events.task.TaskOperationDescriptor;
import org.gradle.tooling.events.task.TaskSuccessResult;

public class GradleStandIn {
    public static void main(String[] args) {
        try {
            System.exit(build(args) ? 0 : 1);
        } catch (Throwable t) {
            // Gradle leaves non-daemon threads behind: end the process whatever happened.
            System.out.println("BUILD FAILED");
            t.printStackTrace(System.out);
            System.exit(1);
        }
    }

    @SuppressWarnings("deprecation") // Gradle 7.6 still runs buildFinished actions
    private static boolean build(String[] args) throws Exception {
        File dir = new File(args[0]).getCanonicalFile();
        Project project = ProjectBuilder.builder()
                .withProjectDir(dir)
                .withName(dir.getName())
                .withGradleUserHomeDir(new File(dir, "build/gradle-user-home"))
                .build();

        // Gradle reads gradle.properties as project properties; ProjectBuilder does not.
        File propsFile = new File(dir, "gradle.properties");
        if (propsFile.isFile()) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(propsFile)) {
                props.load(in);
            }
            props.forEach((k, v) -> project.getExtensions().getExtraProperties().set((String) k, v));
            System.out.println("[gradle stand-in] loaded " + propsFile + ": " + props.keySet());
        }

        // Evaluating runs the folder's build.gradle (the project's build file), then the afterEvaluate actions.
        System.out.println("[gradle stand-in] evaluating " + project.getBuildFile());
        ((ProjectInternal) project).evaluate();
        System.out.println("[gradle stand-in] project evaluated");

        // Each task's finish event goes to the listeners registered for task completion, as Gradle sends it.
        List<Provider<?>> listeners = ((ProjectInternal) project).getServices()
                .get(BuildEventListenerRegistryInternal.class).getSubscriptions();
        Throwable failure = null;
        for (int i = 1; i < args.length && failure == null; i++) {
            Task task = project.getTasks().getByName(args[i]);
            System.out.println("> Task " + task.getPath());
            long start = System.currentTimeMillis();
            try {
                for (Action<? super Task> action : task.getActions()) {
                    action.execute(task);
                }
            } catch (Throwable t) {
                failure = t;
            }
            TaskFinishEvent event = finishEvent(task, start, System.currentTimeMillis(), failure);
            for (Provider<?> listener : listeners) {
                ((OperationCompletionListener) listener.get()).onFinish(event);
            }
        }

        // End of build: Gradle's buildFinished broadcast runs the buildFinished actions and stops every build
        // service the build created (closing those that are AutoCloseable).
        GradleInternal gradle = (GradleInternal) project.getGradle();
        Field instance = BuildServiceProvider.class.getDeclaredField("instance");
        instance.setAccessible(true);
        List<String> created = new ArrayList<>();
        for (BuildServiceRegistration<?, ?> registration : gradle.getSharedServices().getRegistrations()) {
            if (instance.get(registration.getService()) != null) {
                created.add(registration.getName());
            }
        }
        gradle.getBuildListenerBroadcaster().buildFinished(new BuildResult("Build", gradle, failure));
        System.out.println("[gradle stand-in] buildFinished actions run; build services stopped: " + created);

        if (failure != null) {
            System.out.println("BUILD FAILED");
            failure.printStackTrace(System.out);
            return false;
        }
        System.out.println("BUILD SUCCESSFUL");
        return true;
    }

    private static TaskFinishEvent finishEvent(Task task, long start, long end, Throwable failure) {
        TaskOperationDescriptor descriptor = proxy(TaskOperationDescriptor.class, Map.of(
                "getName", task.getPath(), "getTaskPath", task.getPath(), "getDisplayName", "Task " + task.getPath()));
        Map<String, Object> result = Map.of("getStartTime", start, "getEndTime", end, "isUpToDate", false,
                "isFromCache", false, "isIncremental", false, "getExecutionReasons", List.of(),
                "getFailures", failure == null ? List.of() : List.of(proxy(Failure.class, Map.of(
                        "getMessage", String.valueOf(failure.getMessage()), "getDescription", failure.toString(),
                        "getCauses", List.of()))));
        return proxy(TaskFinishEvent.class, Map.of("getEventTime", end, "getDescriptor", descriptor,
                "getDisplayName", "Task " + task.getPath() + (failure == null ? " SUCCESS" : " FAILED"),
                "getResult", proxy(failure == null ? TaskSuccessResult.class : TaskFailureResult.class, result)));
    }

    /** An instance of the tooling API event interface [type] answering each getter from [answers]. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<?> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(GradleStandIn.class.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            switch (m.getName()) {
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == a[0];
                case "toString": return String.valueOf(answers.get("getDisplayName"));
                default: return answers.get(m.getName());
            }
        });
    }
}
