/*
 * Generates, during compilation, the source of one class, core.annotation.view.ContentViews, that
 * maps runtime class names to the layout ids given by ContentView and to indices of the classes
 * given by ContentBinding. process gathers one put statement per annotated class into a shared
 * buffer and numbers the binding items in order. join links those items into a balanced tree.
 * buildClass then wraps the puts in static maps, a find helper, a get method and, only when
 * bindings exist, inflate and bind dispatchers.
 */
package core.annotation.view;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

/**
 * Writes {@code core.annotation.view.ContentViews} for the classes annotated with
 * {@link ContentView} or {@link ContentBinding}.
 */
@SupportedAnnotationTypes({"core.annotation.view.ContentView",
    "core.annotation.view.ContentBinding"})
public class ContentViewProcessor extends AbstractProcessor {

  @Override
  public SourceVersion getSupportedSourceVersion() {
    return SourceVersion.latestSupported();
  }

  @Override
  public boolean process(final Set<? extends TypeElement> annotations,
                         final RoundEnvironment roundEnv) {
    // Later rounds, such as the one that sees the generated class, bring no annotations; skipping
    // them keeps the Filer from being asked to create ContentViews a second time, which it would
    // reject.
    if (annotations.isEmpty()) {
      return false;
    }
    StringBuilder buffer = new StringBuilder();
    for (Element element : roundEnv.getElementsAnnotatedWith(ContentView.class)) {
      ContentViewItem item = new ContentViewItem();
      item.type = (TypeElement) element;
      item.annotation = element.getAnnotation(ContentView.class);
      buildPut(buffer, "LAYOUTS", item.type, item.annotation.value());
    }
    List<ContentBindItem> binds = new ArrayList<>();
    for (Element element : roundEnv.getElementsAnnotatedWith(ContentBinding.class)) {
      ContentBindItem item = new ContentBindItem();
      item.type = (TypeElement) element;
      item.annotation = element.getAnnotation(ContentBinding.class);
      // Indices run 0, 1, 2 and so on in list order, so the list stays sorted by index, which join
      // relies on.
      item.index = binds.size();
      binds.add(item);
      buildPut(buffer, "BINDINGS", item.type, item.index);
    }
    try (Writer writer = processingEnv.getFiler()
        .createSourceFile("core.annotation.view.ContentViews").openWriter()) {
      writer.write(buildClass(buffer, binds).toString());
    } catch (IOException e) {
      // Reported as a compiler error, so the build fails rather than producing classes without
      // ContentViews.
      processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, e.toString());
    }
    return true;
  }

  /** Root of a balanced binary search tree of the items from {@code from} to {@code to}. */
  private static ContentBindItem join(final List<ContentBindItem> items,
                                      final int from,
                                      final int to) {
    if (from > to) {
      return null;
    }
    // With five items, indices 0 to 4, the root is 2; its left subtree is join(0, 1), root 0 with
    // 1 on its right; its right subtree is join(3, 4), root 3 with 4 on its right.
    int middle = (from + to) / 2;
    ContentBindItem root = items.get(middle);
    root.left = join(items, from, middle - 1);
    root.right = join(items, middle + 1, to);
    return root;
  }

  /** Maps the binary name of {@code type}, as {@code getClass().getName()} gives it. */
  private void buildPut(final StringBuilder buffer,
                        final String map,
                        final TypeElement type,
                        final int value) {
    // Binary names write nested classes with '$', so the output looks like
    // `LAYOUTS.put("sample.Main$Nested", 9);`, which matches getClass().getName() at runtime.
    buffer.append("        ").append(map).append(".put(\"")
        .append(processingEnv.getElementUtils().getBinaryName(type)).append("\", ")
        .append(value).append(");\n");
  }

  /** The generated class; without {@link ContentBinding} it needs no androidx. */
  private static CharSequence buildClass(final CharSequence puts,
                                         final List<ContentBindItem> binds) {
    // An empty list gives join(0, -1), which is null, so no android imports and no dispatchers are
    // written.
    ContentBindItem root = join(binds, 0, binds.size() - 1);
    StringBuilder buffer = new StringBuilder("package core.annotation.view;\n\n");
    if (root != null) {
      buffer.append("import android.view.LayoutInflater;\nimport android.view.View;\n"
          + "import android.view.ViewGroup;\nimport androidx.viewbinding.ViewBinding;\n");
    }
    // In the generated find, a class absent from the map yields none, so get returns 0 for any
    // class without ContentView.
    buffer.append("import java.util.HashMap;\nimport java.util.Map;\n\n"
        + "public final class ContentViews {\n\n"
        + "    private static final Map<String, Integer> LAYOUTS = new HashMap<>();\n"
        + "    private static final Map<String, Integer> BINDINGS = new HashMap<>();\n\n"
        + "    static {\n").append(puts).append("    }\n\n"
        + "    private static int find(Map<String, Integer> map, Object obj, int none) {\n"
        + "        Integer value = map.get(obj.getClass().getName());\n"
        + "        return value == null ? none : value;\n    }\n\n"
        + "    public static int get(Object obj) {\n"
        + "        return find(LAYOUTS, obj, 0);\n    }\n\n");
    if (root != null) {
      String[] signatures = {"inflate(Object obj, LayoutInflater inflater)",
          "inflate(Object obj, LayoutInflater inflater, ViewGroup parent, boolean attachToParent)",
          "bind(Object obj, View view)"};
      int[] methods = {ContentBindItem.METHOD_INFLATE, ContentBindItem.METHOD_INFLATE,
          ContentBindItem.METHOD_BIND};
      for (int i = 0; i < methods.length; i++) {
        // Each dispatcher looks up the object's index, or -1 when it has none. The second argument
        // to buildMethodCall is true only for the two-argument inflate.
        buffer.append("    public static ViewBinding ").append(signatures[i]).append(" {\n"
            + "        int index = find(BINDINGS, obj, -1);\n        ")
            .append(root.buildMethodCall(methods[i], i == 0, false)).append("\n    }\n\n");
      }
    }
    // Every binding item also contributes its own inflate and bind methods, which are written
    // after the dispatchers.
    for (ContentBindItem item : binds) {
      buffer.append(item.buildMethod(ContentBindItem.METHOD_INFLATE, "    "));
      buffer.append(item.buildMethod(ContentBindItem.METHOD_BIND, "    "));
    }
    return buffer.append("}\n");
  }
}
