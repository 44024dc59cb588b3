// Part of the stand-in host for the IDE platform (not the platform): reads every META-INF/plugin.xml on the
// classpath and registers what it declares: extension points and their extensions, application services, tool
// windows with their factories, actions, intentions, file types and registry keys. The platform stand-ins in
// stubs/ look their registrations up here; the first look-up loads the descriptors.
package standin;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.wm.ToolWindowFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Plugins {
  private static final String PLATFORM_NS = "com.intellij";
  private static final Map<String, Class<?>> extensionPoints = new LinkedHashMap<>();
  private static final Map<String, List<Object>> extensions = new LinkedHashMap<>();
  private static final Map<String, String> services = new LinkedHashMap<>();
  private static final Map<String, String> toolWindows = new LinkedHashMap<>();
  private static final List<Action> actions = new ArrayList<>();
  private static final List<IntentionAction> intentions = new ArrayList<>();
  private static final Map<String, LanguageFileType> fileTypes = new LinkedHashMap<>();
  private static boolean loaded;

  /** An action of a plugin.xml with its id and menu text. */
  public record Action(String id, String text, AnAction action) {
  }

  private Plugins() {
  }

  /** Loads the descriptors once: first every extension point, then what each descriptor registers. */
  public static synchronized void load() {
    if (loaded) return;
    loaded = true;
    List<Element> descriptors = new ArrayList<>();
    try {
      ClassLoader loader = Plugins.class.getClassLoader();
      for (URL url : Collections.list(loader.getResources("META-INF/plugin.xml"))) {
        try (InputStream in = url.openStream()) {
          descriptors.add(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
        }
      }
    }
    catch (Exception e) {
      throw new IllegalStateException("Cannot read the plug-in descriptors", e);
    }
    for (Element descriptor : descriptors) {
      for (Element ep : children(descriptor, "extensionPoints", "extensionPoint")) {
        String name = ep.getAttribute("qualifiedName");
        extensionPoints.put(name, loadClass(ep.getAttribute("interface")));
        extensions.put(name, new ArrayList<>());
      }
    }
    for (Element descriptor : descriptors) {
      for (Element group : children(descriptor, "extensions")) {
        String ns = group.getAttribute("defaultExtensionNs");
        for (Element extension : children(group)) register(ns, extension);
      }
      for (Element actionsElement : children(descriptor, "actions")) {
        NodeList list = actionsElement.getElementsByTagName("action");
        for (int i = 0; i < list.getLength(); i++) {
          Element action = (Element)list.item(i);
          actions.add(new Action(action.getAttribute("id"), action.getAttribute("text"),
                                 (AnAction)instantiate(loadClass(action.getAttribute("class")))));
        }
      }
    }
  }

  private static void register(String ns, Element extension) {
    String tag = extension.getTagName();
    if (PLATFORM_NS.equals(ns)) {
      switch (tag) {
        case "applicationService" -> {
          services.put(extension.getAttribute("serviceInterface"), extension.getAttribute("serviceImplementation"));
          return;
        }
        case "toolWindow" -> {
          toolWindows.put(extension.getAttribute("id"), extension.getAttribute("factoryClass"));
          return;
        }
        case "intentionAction" -> {
          String className = children(extension, "className").get(0).getTextContent().trim();
          intentions.add((IntentionAction)instantiate(loadClass(className)));
          return;
        }
        case "fileType" -> {
          LanguageFileType fileType = (LanguageFileType)fileType(extension);
          for (String ext : extension.getAttribute("extensions").split(";")) fileTypes.put(ext.trim(), fileType);
          return;
        }
        case "registryKey" -> {
          Registry.register(extension.getAttribute("key"), Boolean.parseBoolean(extension.getAttribute("defaultValue")));
          return;
        }
        default -> {
        }
      }
    }
    String epName = ns.isEmpty() ? tag : ns + "." + tag;
    Class<?> epInterface = extensionPoints.get(epName);
    if (epInterface == null) throw new IllegalStateException("Unknown extension point: " + epName);
    Object instance = instantiate(loadClass(extension.getAttribute("implementation")));
    if (!epInterface.isInstance(instance)) {
      throw new IllegalStateException(instance.getClass().getName() + " does not implement " + epInterface.getName());
    }
    extensions.get(epName).add(instance);
  }

  private static Object fileType(Element extension) {
    Class<?> cls = loadClass(extension.getAttribute("implementationClass"));
    String field = extension.getAttribute("fieldName");
    if (field.isEmpty()) return instantiate(cls);
    try {
      return cls.getField(field).get(null);
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("No public static field " + field + " in " + cls.getName(), e);
    }
  }

  public static synchronized Class<?> serviceImplementation(Class<?> serviceInterface) {
    load();
    String implementation = services.get(serviceInterface.getName());
    return implementation == null ? null : loadClass(implementation);
  }

  /** The extensions registered for the extension point; an undeclared point throws. */
  public static synchronized List<Object> extensions(String extensionPoint) {
    load();
    List<Object> list = extensions.get(extensionPoint);
    if (list == null) throw new IllegalStateException("Unknown extension point: " + extensionPoint);
    return Collections.unmodifiableList(list);
  }

  public static synchronized Set<String> toolWindowIds() {
    load();
    return Collections.unmodifiableSet(toolWindows.keySet());
  }

  public static synchronized ToolWindowFactory toolWindowFactory(String id) {
    load();
    String factory = toolWindows.get(id);
    return factory == null || factory.isEmpty() ? null : (ToolWindowFactory)instantiate(loadClass(factory));
  }

  public static synchronized List<Action> actions() {
    load();
    return Collections.unmodifiableList(actions);
  }

  public static synchronized List<IntentionAction> intentions() {
    load();
    return Collections.unmodifiableList(intentions);
  }

  /** The file type registered for the file extension, or null. */
  public static synchronized LanguageFileType fileType(String extension) {
    load();
    return extension == null ? null : fileTypes.get(extension);
  }

  public static Object instantiate(Class<?> cls) {
    try {
      var constructor = cls.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create " + cls.getName(), e);
    }
  }

  private static Class<?> loadClass(String name) {
    try {
      return Class.forName(name, true, Plugins.class.getClassLoader());
    }
    catch (ClassNotFoundException e) {
      throw new IllegalStateException("Class of a plug-in descriptor not found: " + name, e);
    }
  }

  private static List<Element> children(Element parent, String... path) {
    List<Element> result = new ArrayList<>();
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node instanceof Element element && (path.length == 0 || element.getTagName().equals(path[0]))) {
        if (path.length <= 1) result.add(element);
        else result.addAll(children(element, java.util.Arrays.copyOfRange(path, 1, path.length)));
      }
    }
    return result;
  }
}
