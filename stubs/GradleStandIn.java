// Stands in for the `gradle` command (there is no Gradle installation or Android SDK here): builds the
// project in a folder in-process with ProjectBuilder and the real Android Gradle plugin, resolves the named
// tasks' direct dependencies as Gradle does when it works out the task graph, runs the named tasks' actions
// in the order given (skipping those disabled or whose onlyIf is not satisfied), then ends the build as
// Gradle does.
// Usage: java -cp <classpath> stubs/GradleStandIn.java <projectDir> <task>...
// A task's dependencies are not run (AGP's own tasks would need the Android SDK); name them to run them.

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.gradle.BuildResult;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.GradleInternal;
import org.gradle.api.internal.TaskInternal;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.internal.provider.ProviderInternal;
import org.gradle.api.provider.Provider;
import org.gradle.api.services.BuildServiceRegistration;
import org.gradle.api.services.internal.BuildServiceProvider;
import org.gradle.api.tasks.TaskExecutionException;
import org.gradle.api.tasks.TaskProvider;
import org.gradle.internal.build.event.BuildEventListenerRegistryInternal;
import org.gradle.internal.exceptions.MultiCauseException;
import org.gradle.testfixtures.ProjectBuilder;
import org.gradle.tooling.Failure;
import org.gradle.tooling.events.OperationCompletionListener;
import org.gradle.tooling.events.task.TaskFailureResult;
import org.gradle.tooling.events.task.TaskFinishEvent;
import org.gradle.tooling.events.task.TaskOperationDescriptor;
import org.gradle.tooling.events.task.TaskSkippedResult;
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

        // Gradle resolves the named tasks' direct dependencies before it runs any, which may register tasks.
        List<Task> tasks = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            Task task = project.getTasks().getByName(args[i]);
            if (!isAgp(task.getClass())) {
                resolve(task.getDependsOn());
            }
            tasks.add(task);
        }

        // Each task's finish event goes to the listeners registered for task completion, as Gradle sends it.
        List<Provider<?>> listeners = ((ProjectInternal) project).getServices()
                .get(BuildEventListenerRegistryInternal.class).getSubscriptions();
        Throwable failure = null;
        for (Task task : tasks) {
            long start = System.currentTimeMillis();
            // Gradle skips a task that is disabled or whose onlyIf is not satisfied.
            TaskInternal internal = (TaskInternal) task;
            boolean skipped = !task.getEnabled() || !internal.getOnlyIf().isSatisfiedBy(internal);
            System.out.println("> Task " + task.getPath() + (skipped ? " SKIPPED" : ""));
            try {
                // Actions always run here, unlike Gradle, which skips a task whose declared inputs
                // and outputs are unchanged since its last run.
                for (Action<? super Task> action : skipped ? List.<Action<? super Task>>of() : task.getActions()) {
                    action.execute(task);
                }
            } catch (Throwable t) {
                failure = new TaskExecutionException(task, t);
            }
            String outcome = skipped ? "SKIPPED" : failure == null ? "SUCCESS" : "FAILED";
            TaskFinishEvent event = finishEvent(task, start, System.currentTimeMillis(), outcome, failure);
            for (Provider<?> listener : listeners) {
                ((OperationCompletionListener) listener.get()).onFinish(event);
            }
            if (failure != null) {
                break;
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

    /**
     * Resolves a dependsOn value as Gradle does: calls callables and closures, goes through collections and
     * creates the tasks named, except AGP's (configuring them reaches for the Android SDK); their own dependencies
     * are not resolved.
     */
    private static void resolve(Object dependency) throws Exception {
        if (dependency instanceof Callable) {
            resolve(((Callable<?>) dependency).call());
        } else if (dependency instanceof Iterable) {
            for (Object d : (Iterable<?>) dependency) {
                resolve(d);
            }
        } else if (dependency instanceof TaskProvider && !isAgp(((ProviderInternal<?>) dependency).getType())) {
            ((TaskProvider<?>) dependency).get();
        }
    }

    private static boolean isAgp(Class<?> taskType) {
        return taskType.getName().startsWith("com.android.");
    }

    private static TaskFinishEvent finishEvent(Task task, long start, long end, String outcome, Throwable failure) {
        TaskOperationDescriptor descriptor = proxy(TaskOperationDescriptor.class, Map.of(
                "getName", task.getPath(), "getTaskPath", task.getPath(), "getDisplayName", "Task " + task.getPath()));
        // Every event reports the task as neither up to date nor from the build cache, with no
        // execution reasons, whereas Gradle reports these as they happened.
        Map<String, Object> result = Map.of("getStartTime", start, "getEndTime", end, "isUpToDate", false,
                "isFromCache", false, "isIncremental", false, "getExecutionReasons", List.of(), "getSkipMessage",
                "SKIPPED", "getFailures", failure == null ? List.of() : List.<Failure>of(failure(failure)));
        Class<?> type = outcome.equals("SKIPPED") ? TaskSkippedResult.class
                : failure == null ? TaskSuccessResult.class : TaskFailureResult.class;
        return proxy(TaskFinishEvent.class, Map.of("getEventTime", end, "getDescriptor", descriptor,
                "getDisplayName", "Task " + task.getPath() + " " + outcome, "getResult", proxy(type, result)));
    }

    /** The tooling API's account of [t]: its message, its stack trace and, as Gradle gives them, its causes. */
    private static Failure failure(Throwable t) {
        List<Failure> causes = new ArrayList<>();
        for (Throwable cause : t instanceof MultiCauseException ? ((MultiCauseException) t).getCauses()
                : t.getCause() == null ? List.<Throwable>of() : List.of(t.getCause())) {
            causes.add(failure(cause));
        }
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        Map<String, Object> answers = new HashMap<>(Map.of("getDescription", trace.toString(), "getCauses", causes));
        answers.put("getMessage", t.getMessage());
        return proxy(Failure.class, answers);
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
