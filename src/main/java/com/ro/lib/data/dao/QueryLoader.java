package com.ro.lib.data.dao;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

@Component
public class QueryLoader implements InitializingBean {

    /**
     * Keyed by the exact Class object each file names, so a lookup matches only that class.
     */
    private Map<Class<?>, ClassDaoQueryRepository> queryMap;
    private Digester digester;

    public void afterPropertiesSet() throws Exception {
        queryMap = new HashMap<Class<?>, ClassDaoQueryRepository>();
        Digester digester = new Digester();
        digester.setValidating(false);
        // do not resolve external entities or DTDs while parsing query files
        digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
        digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        digester.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Each file's root dao element becomes the object parse returns; the class text goes to
        // setClass, and every query element calls addQuery with the text of its name and sql
        // children.
        digester.addObjectCreate("dao", ClassDaoQueryRepository.class);
        digester.addCallMethod("dao/class", "setClass", 0);
        digester.addCallMethod("dao/query", "addQuery", 2);
        digester.addCallParam("dao/query/name", 0);
        digester.addCallParam("dao/query/sql", 1);
        // The field must be assigned before the loop, because parseClassDaoQueryRepositoryXml
        // parses with the field, not with the local variable.
        this.digester = digester;

        // The classpath*: prefix gathers matching files from every classpath root, not only the
        // first.
        String daoPattern = "classpath*:queries/*.xml";

        PathMatchingResourcePatternResolver loader = new PathMatchingResourcePatternResolver();
        Resource[] resources = loader.getResources(daoPattern);
        for (Resource resource : resources) {
            if (resource.exists()) {
                try (InputStream is = resource.getInputStream()) {
                    ClassDaoQueryRepository classDaoQueryRepository = parseClassDaoQueryRepositoryXml(is);
                    // A later file for the same DAO class replaces an earlier one.
                    queryMap.put(classDaoQueryRepository.daoClass, classDaoQueryRepository);
                }
            }
        }
    }

    public String getQuery(Class<?> daoClass, String name) {
        if (queryMap.containsKey(daoClass)) {
            return queryMap.get(daoClass).getDaoQuery(name);
        }
        return null;
    }

    // A file that cannot be read or parsed fails the startup with its cause.
    private ClassDaoQueryRepository parseClassDaoQueryRepositoryXml(InputStream is) throws IOException, SAXException {
        return digester.parse(is);
    }

    public static class ClassDaoQueryRepository {
        private Class<?> daoClass;
        private Map<String, String> queryMap = new HashMap<String, String>();

        // An unknown class name fails the parse of its file.
        public void setClass(String className) throws ClassNotFoundException {
            daoClass = Class.forName(className);
        }

        public void addQuery(String name, String sql) {
            // A repeated query name in one file keeps the later SQL.
            queryMap.put(name, sql);
        }

        public String getDaoQuery(String name) {
            return queryMap.get(name);
        }
    }

}
