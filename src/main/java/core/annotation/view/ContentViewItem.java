/*
 * Holds a ContentView annotation alongside a type element, without behaviour.
 */
package core.annotation.view;

import javax.lang.model.element.TypeElement;

class ContentViewItem {

  ContentView annotation;

  TypeElement type;
}
