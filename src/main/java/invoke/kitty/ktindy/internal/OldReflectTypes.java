/*
 * Attaches annotations to an existing KType by rebuilding its underlying descriptor type with an
 * extra annotations attribute. Each Java annotation becomes an annotation descriptor. Its
 * arguments are read through the annotation's Kotlin member properties and converted to constant
 * values, recursing into nested annotations and arrays. Only a KTypeImpl that wraps a SimpleType
 * is rebuilt; every other type is returned unchanged.
 */
package invoke.kitty.ktindy.internal;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;
import kotlin.reflect.KProperty1;
import kotlin.reflect.KType;
import kotlin.reflect.full.KClasses;
import kotlin.reflect.jvm.ReflectJvmMapping;
import kotlin.reflect.jvm.internal.KClassifierImpl;
import kotlin.reflect.jvm.internal.KTypeImpl;
import kotlin.reflect.jvm.internal.impl.descriptors.ClassifierDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.AnnotationDescriptorImpl;
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.AnnotationsImpl;
import kotlin.reflect.jvm.internal.impl.descriptors.runtime.components.ReflectAnnotationSource;
import kotlin.reflect.jvm.internal.impl.descriptors.runtime.structure.ReflectClassUtilKt;
import kotlin.reflect.jvm.internal.impl.name.ClassId;
import kotlin.reflect.jvm.internal.impl.name.Name;
import kotlin.reflect.jvm.internal.impl.resolve.constants.AnnotationValue;
import kotlin.reflect.jvm.internal.impl.resolve.constants.ConstantValue;
import kotlin.reflect.jvm.internal.impl.resolve.constants.ConstantValueFactory;
import kotlin.reflect.jvm.internal.impl.resolve.constants.EnumValue;
import kotlin.reflect.jvm.internal.impl.types.AnnotationsTypeAttribute;
import kotlin.reflect.jvm.internal.impl.types.KotlinType;
import kotlin.reflect.jvm.internal.impl.types.KotlinTypeFactory;
import kotlin.reflect.jvm.internal.impl.types.SimpleType;
import kotlin.reflect.jvm.internal.impl.types.TypeAttributes;

public class OldReflectTypes {
	public static KType annotateKType(KType type, List<Annotation> annotations) {
		if (annotations.isEmpty()) return type;
		// A type with no classifier is returned as is, because there is nothing to rebuild.
		if (type.getClassifier() == null) return type;

		if (type instanceof KTypeImpl impl && impl.getType() instanceof SimpleType simpleType) {

			// The new attributes are added to the existing ones rather than replacing them. The
			// Java type is still computed lazily from the original type.
			return new KTypeImpl(simpleType.replaceAttributes(
					simpleType.getAttributes().plus(createAnnotationsTypeAttribute(annotations))
			), () -> ReflectJvmMapping.getJavaType(type));
		}

		return type;
	}

	/**
	 * Builds one descriptor per annotation, in list order. Each descriptor keeps its annotation
	 * instance as its source.
	 */
	private static AnnotationsTypeAttribute createAnnotationsTypeAttribute(List<Annotation> annotations) {
		return new AnnotationsTypeAttribute(
				new AnnotationsImpl(
						annotations.stream()
								.map(ReflectAnnotationSource::new)
								.map((source) -> new AnnotationDescriptorImpl(
										createAnnotationType(
												JvmClassMappingKt.getAnnotationClass(source.getAnnotation())
										),
										getAnnotationValues(source.getAnnotation()),
										source
								))
								.toList()
				)
		);
	}

	/**
	 * Maps each declared member property name to its converted value. Properties whose return type
	 * has no classifier are skipped. Nested annotation values are handled by recursion through
	 * toConstantValue.
	 */
	private static Map<Name, ConstantValue<?>> getAnnotationValues(Annotation annotationInstance) {
		KClass<Annotation> klass = (KClass<Annotation>) JvmClassMappingKt.getAnnotationClass(annotationInstance);

		Map<Name, ConstantValue<?>> map = new HashMap<>();

		for (KProperty1<? super Annotation, ?> property : KClasses.getDeclaredMemberProperties(klass))
		{
			KType returnType = property.getReturnType();
			if (returnType.getClassifier() == null) continue;
			Object value = property.get(annotationInstance);
			Class<?> ct = JvmClassMappingKt.getJavaClass((KClass<?>) returnType.getClassifier());
			map.put(
					Name.identifier(property.getName()),
					toConstantValue(
							returnType,
							ct,
							value
					));
		}

		return map;
	}

	private static KotlinType createAnnotationType(KClass<?> annotationClass)
	{
		// The KClass must be kotlin-reflect's KClassifierImpl, or the cast throws
		// ClassCastException.
		ClassifierDescriptor classifierDescriptor = ((KClassifierImpl) annotationClass)
				.getDescriptor();
		// The result is a non-nullable type with no type arguments and empty attributes.
		return KotlinTypeFactory.simpleType(
				TypeAttributes.Companion.getEmpty(), classifierDescriptor.getTypeConstructor(),
				Collections.emptyList(), false, null
		);
	}

	/**
	 * Enums become an EnumValue built from the class id and constant name. Annotations are
	 * converted recursively. Anything else goes to the library factory.
	 */
	private static ConstantValue<?> toConstantValue(KType ktype, Class<?> type, Object value) {
		if (Enum.class.isAssignableFrom(type)) {
			ClassId classId = ReflectClassUtilKt.getClassId(type);
			Name constantName = Name.identifier(((Enum<?>) value).name());
			return new EnumValue(classId, constantName);
		} else if (Annotation.class.isAssignableFrom(type)) {
			ReflectAnnotationSource source = new ReflectAnnotationSource((Annotation) value);
			Map<Name, ConstantValue<?>> args = getAnnotationValues((Annotation) value);
			return new AnnotationValue(
					new AnnotationDescriptorImpl(createAnnotationType((KClass<?>) ktype.getClassifier()), args, source));
		} else {
			ConstantValue<?> constant = ConstantValueFactory.INSTANCE.createConstantValue(value, null);
			// If the factory gives nothing for an array, each element is converted with the
			// component type. For a two-element array, elements 0 and 1 are converted separately
			// and then wrapped as one array value.
			if (constant == null && type.isArray()) {
				List<ConstantValue<?>> list = new ArrayList<>();
				for (int i = 0; i < Array.getLength(value); i++) {
					var ct = type.getComponentType();
					list.add(toConstantValue(Reflection.typeOf(ct), ct, Array.get(value, i)));
				}
				// The array value is typed with the KotlinType behind ktype, which must be a
				// KTypeImpl.
				constant = ConstantValueFactory.INSTANCE.createArrayValue(list, ((KTypeImpl) ktype).getType());
			}

			// This is null when the factory yields nothing and the type is not an array.
			return constant;
		}
	}
}
