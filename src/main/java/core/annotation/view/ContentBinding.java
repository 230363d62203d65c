package core.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The view binding class of the annotated class.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface ContentBinding {

  /**
   * Read at compile time by ContentViewProcessor, so CLASS retention suffices.
   */
  Class<?> value();
}
