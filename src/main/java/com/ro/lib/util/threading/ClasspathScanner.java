/*
 * Lists the classes under a package that carry a given annotation. It uses Spring's candidate
 * scanning and then loads each class by name.
 */
package com.ro.lib.util.threading;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Finds the classes under a package that carry an annotation, through Spring's classpath scanning.
 */
public class ClasspathScanner {

    public List<Class<?>> scanClasspath(String basePackage, Class<? extends Annotation> annotationClass)
            throws ClassNotFoundException {
        // false turns off Spring's default include filters, so only the annotation filter below
        // decides what is found.
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false);
        provider.addIncludeFilter(new AnnotationTypeFilter(annotationClass));
        List<Class<?>> classes = new ArrayList<>();
        for (BeanDefinition definition : provider.findCandidateComponents(basePackage)) {
            // Scanning reads class metadata without loading the class, so loading happens here
            // with the default class loader. A name that cannot be loaded ends the method with
            // ClassNotFoundException.
            classes.add(ClassUtils.forName(definition.getBeanClassName(), ClassUtils.getDefaultClassLoader()));
        }
        return classes;
    }
}
