/*
 * Annotation for fields, kept at runtime, that names an ObjBuilder subclass and optionally a name
 * and a properties package, both empty unless given.
 */
package v.resource.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import v.ObjBuilder;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.FIELD})
public @interface VBuilderResource {
	
	public Class<? extends ObjBuilder> value();
	
	public String name() default "";
	
	public String propertisPackage() default "";
	
}
