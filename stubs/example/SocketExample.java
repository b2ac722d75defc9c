package example;

import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.proxy.logic.ILogicServiceProxy;
import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.log.service.LogResolveService;
import com.af.v4.system.common.socket.SocketServerManager;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.client.ClientManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The example host: reads the port settings from a JSON file, holds the beans that the module
 * looks up in a Spring context, and starts the ports. Its business logic stands in for the
 * application's.
 */
public class SocketExample {

    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? args[0] : "stubs/socket.json";
        List<SocketConfigItem> items = new ArrayList<>();
        for (Object config : new JSONArray(Files.readString(Path.of(file)))) {
            SocketConfigItem item = new SocketConfigItem();
            new BeanWrapperImpl(item).setPropertyValues(((JSONObject) config).toMap());
            items.add(item);
        }
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean(SpringUtils.class);
        context.registerBean(LogResolveService.class);
        context.registerBean(ILogicServiceProxy.class, () -> SocketExample::run);
        context.refresh();
        SocketServerManager.start(items);
    }

    private static Object run(String logicName, JSONObject params) {
        Object value = params.get("value");
        return switch (logicName) {
            case "echo" -> value;
            case "count" -> {
                int count = ClientManager.getGlobalParams("count") instanceof Integer last ? last + 1 : 1;
                ClientManager.setGlobalParams("count", count);
                yield value + "#" + count;
            }
            case "delay" -> {
                ClientManager.delayedSend(value, 1000);
                yield null;
            }
            default -> throw new LogicException("未知的业务逻辑：" + logicName);
        };
    }
}
