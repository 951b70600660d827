// Stand-in for the host runtime: a plain node that starts the components found on the classpath,
// runs configuration files through them and shows the data sources that they registered.
package com.kabira.platform.component;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferenceRegistry;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfigurationNotifier;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaInfoProvider;
import com.tibco.ep.streambase.configuration.jdbcdatasource.JDBCDataSource;
import com.tibco.ep.streambase.configuration.jdbcdatasource.JDBCDataSourceConfigXMLGenerator;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigUtil;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ServiceLoader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs its arguments as commands, one after another: "activate FILE", "deactivate NAME" and
 * "show NAME". A configuration file is HOCON with a "name", a "version", a "type" and a
 * "configuration" block whose keys are roots that the type's schema names.
 */
public final class Node {

    private static final ConfigParseOptions MUST_EXIST = ConfigParseOptions.defaults().setAllowMissing(false);

    /** The root names of each configuration type, from the schemas. */
    private final java.util.Map<String, List<String>> schemaRoots = new HashMap<String, List<String>>();
    /** The active configurations, by name. */
    private final java.util.Map<String, Version> active = new HashMap<String, Version>();
    private final List<Notifier> components = new ArrayList<Notifier>();

    public static void main(String[] args) throws Exception {
        Node node = new Node();
        node.start();
        for (int i = 0; i < args.length; i += 2) {
            String argument = i + 1 < args.length ? args[i + 1] : "";
            System.out.println(switch (args[i]) {
                case "activate" -> node.activate(argument);
                case "deactivate" -> node.deactivate(argument);
                case "show" -> node.show(argument);
                default -> "unknown command " + args[i] + "; the commands are activate FILE, deactivate NAME and show NAME";
            });
        }
        node.stop();
    }

    /**
     * Reads every schema and starts every component found on the classpath.
     */
    public void start() {
        for (SchemaInfoProvider provider : ServiceLoader.load(SchemaInfoProvider.class)) {
            for (String path : provider.getSchemaResourcePaths()) {
                Config schema = ConfigFactory.parseResources(path, MUST_EXIST);
                schemaRoots.put(schema.getString("type"), schema.getStringList("roots"));
            }
        }
        for (Notifier component : ServiceLoader.load(Notifier.class)) {
            component.postConfigurationInitialize();
            components.add(component);
        }
    }

    public void stop() {
        for (Notifier component : components) {
            component.postConfigurationTerminate();
        }
        components.clear();
    }

    /**
     * Activates the configuration of the file, or replaces the active one of the same name, and
     * says which it did or why the configuration is refused.
     */
    public String activate(String file) {
        try {
            Config config = ConfigFactory.parseFile(new File(file), MUST_EXIST).resolve();
            String type = config.getString("type");
            List<String> roots = schemaRoots.get(type);
            if (roots == null) {
                throw new ConfigurationException("no schema names the type " + type);
            }
            List<Object> objects = new ArrayList<Object>();
            Version version = new Version(config.getString("name"), type, config.getString("version"), objects);
            Config body = config.getConfig("configuration");
            for (String root : body.root().keySet()) {
                if (!roots.contains(root)) {
                    throw new ConfigurationException("the schema of " + type + " has no root " + root);
                }
                objects.add(build(Class.forName(type + "." + root).asSubclass(Configuration.class),
                        body.getConfig(ConfigUtil.joinPath(root)), version));
            }
            StartupOnlyProcessedConfigurationNotifier notifier = StartupOnlyProcessedConfigurationNotifier.forType(type);
            if (notifier == null) {
                throw new ConfigurationException("no component handles the type " + type);
            }
            Version old = active.get(version.groupId);
            if (old == null) {
                notifier.auditActivate(version);
                notifier.activated(version);
            } else if (!old.groupKindId.equals(type)) {
                throw new ConfigurationException(describe(old) + " is active under that name");
            } else {
                notifier.auditReplace(old, version);
                notifier.replaced(old, version);
            }
            active.put(version.groupId, version);
            return (old == null ? "activated " : "replaced " + describe(old) + " with ") + describe(version);
        } catch (ConfigurationException | ConfigException | ReflectiveOperationException e) {
            return "refused " + file + ": " + e.getMessage();
        }
    }

    public String deactivate(String name) {
        Version version = active.get(name);
        if (version == null) {
            return "no configuration named " + name + " is active";
        }
        StartupOnlyProcessedConfigurationNotifier notifier = StartupOnlyProcessedConfigurationNotifier.forType(version.groupKindId);
        if (notifier == null) {
            return "no component handles the type " + version.groupKindId;
        }
        notifier.deactivated(version);
        active.remove(name);
        return "deactivated " + describe(version);
    }

    /**
     * The owner of the registered data source and the element that the component writes for it.
     */
    public String show(String name) throws Exception {
        ConfigurationObjectReferenceRegistry registry = ConfigurationObjectReferenceRegistry.forType(JDBCDataSource.class);
        ConfigurationObjectReferences reference = registry == null ? null : registry.getReferenceable(name);
        if (reference == null) {
            return "no data source named " + name + " is registered";
        }
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element dataSources = document.createElement("data-sources");
        document.appendChild(dataSources);
        new JDBCDataSourceConfigXMLGenerator(name, (JDBCDataSource) reference.objectContents).generate(document, dataSources);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        StringWriter xml = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(xml));
        return "data source " + name + " of " + reference.getOwningConfigDesc() + "\n" + xml.toString().trim();
    }

    private static String describe(Version version) {
        return MessageFormat.format("configuration ({0}, {1}, {2})", version.groupId, version.groupKindId, version.versionId);
    }

    /**
     * Builds a configuration object from the keys of the same names as its fields; an absent key
     * keeps the field's default.
     */
    private static Configuration build(Class<? extends Configuration> type, Config config, Version version)
            throws ConfigurationException, ReflectiveOperationException {
        Configuration object = type.getDeclaredConstructor().newInstance();
        object.groupId = version.groupId;
        object.groupKind = version.groupKindId;
        object.versionId = version.versionId;
        List<String> keys = new ArrayList<String>(config.root().keySet());
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            if (!keys.remove(field.getName())) {
                if (field.isAnnotationPresent(Configuration.Mandatory.class)) {
                    throw new ConfigurationException(type.getSimpleName() + " lacks the mandatory key " + field.getName());
                }
                continue;
            }
            field.setAccessible(true);
            field.set(object, value(field.getType(), field.getGenericType(), config, field.getName(), version));
        }
        if (!keys.isEmpty()) {
            throw new ConfigurationException(type.getSimpleName() + " has no key " + keys.get(0));
        }
        return object;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object value(Class<?> type, Type genericType, Config config, String path, Version version)
            throws ConfigurationException, ReflectiveOperationException {
        if (type == String.class) {
            return config.getString(path);
        } else if (type == int.class) {
            return config.getInt(path);
        } else if (type == long.class) {
            return config.getLong(path);
        } else if (type == boolean.class) {
            return config.getBoolean(path);
        } else if (type.isEnum()) {
            return config.getEnum((Class) type, path);
        } else if (type == String[].class) {
            return config.getStringList(path).toArray(new String[0]);
        } else if (type.isArray()) {
            List<? extends Config> items = config.getConfigList(path);
            Object array = Array.newInstance(type.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, build(type.getComponentType().asSubclass(Configuration.class), items.get(i), version));
            }
            return array;
        } else if (type == Map.class) {
            Class<?> valueType = (Class<?>) ((ParameterizedType) genericType).getActualTypeArguments()[0];
            Config entries = config.getConfig(path);
            Map<Object> map = new Map<Object>();
            for (String key : entries.root().keySet()) {
                map.put(key, value(valueType, valueType, entries, ConfigUtil.joinPath(key), version));
            }
            return map;
        }
        return build(type.asSubclass(Configuration.class), config.getConfig(path), version);
    }
}
