/*
 * Shows three parts of the library working end to end. A HatchFactoryResourceMgr is given a
 * property map and two annotated classes. It is initialized, asked for an App whose Greeter field
 * it filled, and then destroyed. A VExecutor then runs one task, and a SingleBufArray round-trips
 * a negative number.
 */
import java.util.HashMap;
import java.util.Map;

import v.common.buf.SingleBufArray;
import v.common.unit.thread.VExecutor;
import v.resource.HatchFactoryResourceMgr;
import v.resource.annotation.VResource;

public class Example {

    @VResource(propertiesPackage = "greeter")
    public static class Greeter {
        private String greeting;

        public void setGreeting(String greeting) {
            this.greeting = greeting;
        }
    }

    public static class App {
        @VResource
        private Greeter greeter;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> properties = new HashMap<>();
        // The key pairs Greeter's propertiesPackage value with its greeting field, and the printed
        // text shows the value reached that field.
        properties.put("greeter.greeting", "hello from the properties");
        HatchFactoryResourceMgr mgr = new HatchFactoryResourceMgr(properties);
        mgr.addCellClass(Greeter.class);
        mgr.addCellClass(App.class);
        mgr.init();
        App app = mgr.getResource(App.class);
        System.out.println("injected: " + app.greeter.greeting);
        mgr.destory();

        VExecutor executor = new VExecutor(2);
        System.out.println("task: " + executor.submit(() -> 6 * 7).get());
        executor.shutdown();

        SingleBufArray buf = new SingleBufArray();
        buf.writeNumber(-8192);
        System.out.println("number: " + buf.readNumber());
    }
}
