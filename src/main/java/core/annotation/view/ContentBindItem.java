/*
 * Generates Java source text for static helpers that map an integer index to a view binding
 * class's inflate or bind call. Items form a binary search tree through left and right. An item's
 * helper calls its binding directly when the index matches, and otherwise calls the left child's
 * helper for smaller indexes or the right child's for bigger ones. Every item's helper must
 * therefore be emitted, and a generated helper returns null when nothing matches.
 */
package core.annotation.view;

import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.MirroredTypeException;

class ContentBindItem {

  /**
   * Index this item answers to and the suffix of its helper names, so index 4 yields inflate_4 and
   * bind_4; duplicates across the tree would clash.
   */
  int index;

  ContentBinding annotation;

  TypeElement type;

  /**
   * Generated code sends indexes below this item's index to left and those above to right, so
   * lookups only succeed if the tree keeps that order; null means no child.
   */
  ContentBindItem left;
  ContentBindItem right;

  /**
   * Only these two values are accepted; any other makes the builders below throw
   * IllegalArgumentException.
   */
  static final int METHOD_INFLATE = 0b000;
  static final int METHOD_BIND = 0b010;


  private static final String VALUE_NULL = "null";
  private static final String VALUE_FALSE = "false";

  private static final String PARAM_INDEX = "index";
  private static final String PARAM_INFLATER = "inflater";
  private static final String PARAM_PARENT = "parent";
  private static final String PARAM_ATTACH_TO_PARENT = "attachToParent";

  private static final String PARAM_VIEW = "view";

  private static final String CONDITION_EQUAL = "==";
  private static final String CONDITION_SMALLER = "<";
  private static final String CONDITION_BIGGER = ">";

  String getBindingName() {
    // Reading a Class value from an annotation during annotation processing throws
    // MirroredTypeException, so the name is then taken from the exception's type mirror.
    try {
      return annotation.value().getCanonicalName();
    } catch (MirroredTypeException e) {
      DeclaredType typeMirror = (DeclaredType) e.getTypeMirror();
      TypeElement typeElement = (TypeElement) typeMirror.asElement();
      return typeElement.getQualifiedName().toString();
    }
  }

  /**
   * Name of the generated helper method for this item.
   *
   * @return The generated method name.
   */
  private CharSequence getMethodName(final int method) {
    switch (method) {
      case METHOD_INFLATE:
        return "inflate_" + index;
      case METHOD_BIND:
        return "bind_" + index;
    }
    throw new IllegalArgumentException();
  }

  /**
   * Signature of the generated helper method for this item.
   *
   * @return The generated method declaration.
   */
  private CharSequence getMethodDeclaration(final int method) {
    StringBuilder buffer = new StringBuilder();
    switch (method) {
      case METHOD_INFLATE:
        buffer.append("private static ViewBinding ").append(getMethodName(method)).append("(");
        buffer.append("int ").append(PARAM_INDEX).append(", ");
        buffer.append("LayoutInflater ").append(PARAM_INFLATER).append(", ");
        buffer.append("ViewGroup ").append(PARAM_PARENT).append(", ");
        buffer.append("boolean ").append(PARAM_ATTACH_TO_PARENT);
        buffer.append(")");
        break;
      case METHOD_BIND:
        buffer.append("private static ViewBinding ").append(getMethodName(method)).append("(");
        buffer.append("int ").append(PARAM_INDEX).append(", ");
        buffer.append("View ").append(PARAM_VIEW);
        buffer.append(")");
        break;
      default:
        throw new IllegalArgumentException();
    }
    return buffer;
  }

  /**
   * With directlyCall, emits a call to the binding class's static method, where simpleInflate
   * picks the one-argument inflate; otherwise it calls this item's helper, with simpleInflate
   * passing null and false as parent and attachToParent. For index 3, an indirect bind yields
   * return bind_3(index, view);.
   */
  CharSequence buildMethodCall(final int method,
                               final boolean simpleInflate,
                               final boolean directlyCall) {
    StringBuilder buffer = new StringBuilder();
    switch (method) {
      case METHOD_INFLATE:
        if (directlyCall) {
          buffer.append("return ").append(getBindingName()).append(".inflate(");
          if (simpleInflate) {
            buffer.append(PARAM_INFLATER);
          } else {
            buffer.append(PARAM_INFLATER).append(", ");
            buffer.append(PARAM_PARENT).append(", ");
            buffer.append(PARAM_ATTACH_TO_PARENT);
          }
          buffer.append(");");
        } else {
          buffer.append("return ").append(getMethodName(method)).append("(");
          if (simpleInflate) {
            buffer.append(PARAM_INDEX).append(", ");
            buffer.append(PARAM_INFLATER).append(", ");
            buffer.append(VALUE_NULL).append(", ");
            buffer.append(VALUE_FALSE);
          } else {
            buffer.append(PARAM_INDEX).append(", ");
            buffer.append(PARAM_INFLATER).append(", ");
            buffer.append(PARAM_PARENT).append(", ");
            buffer.append(PARAM_ATTACH_TO_PARENT);
          }
          buffer.append(");");
        }
        break;
      case METHOD_BIND:
        if (directlyCall) {
          buffer.append("return ").append(getBindingName()).append(".bind(");
          buffer.append(PARAM_VIEW);
          buffer.append(");");
        } else {
          buffer.append("return ").append(getMethodName(method)).append("(");
          buffer.append(PARAM_INDEX).append(", ");
          buffer.append(PARAM_VIEW);
          buffer.append(");");
        }
        break;
      default:
        throw new IllegalArgumentException();
    }
    return buffer;
  }

  /**
   * Compares the index parameter with this item's index but calls the given item, directly only
   * for equality. With index 5 and a left item at 2: if (index < 5) { return inflate_2(index,
   * inflater, parent, attachToParent); }.
   */
  private CharSequence getBodyPart(final int method,
                                   final ContentBindItem item,
                                   final String condition,
                                   final String linePrefix) {
    StringBuilder buffer = new StringBuilder();
    buffer.append(linePrefix).append("if (").append(PARAM_INDEX).append(" ").append(condition)
        .append(" ").append(index).append(") {").append("\n");
    buffer.append(linePrefix).append("    ")
        .append(item.buildMethodCall(method, false, CONDITION_EQUAL.equals(condition)))
        .append("\n");
    buffer.append(linePrefix).append("}");
    return buffer;
  }

  CharSequence buildMethod(final int method, final String linePrefix) {
    StringBuilder buffer = new StringBuilder();
    final String partLinePrefix = linePrefix + "    ";
    buffer.append(linePrefix).append(getMethodDeclaration(method)).append(" {").append("\n");
    buffer.append(getBodyPart(method, this, CONDITION_EQUAL, partLinePrefix)).append("\n");
    if (left != null) {
      buffer.append(getBodyPart(method, left, CONDITION_SMALLER, partLinePrefix)).append("\n");
    }
    if (right != null) {
      buffer.append(getBodyPart(method, right, CONDITION_BIGGER, partLinePrefix)).append("\n");
    }
    // Reached when no branch matches, such as a leaf asked for another index.
    buffer.append(partLinePrefix).append("return null;").append("\n");
    buffer.append(linePrefix).append("}").append("\n\n");
    return buffer;
  }
}
