/*
 * Spring wiring for the example program. It builds a DataSource from environment variables, a
 * Hibernate JPA factory mapping the entities in this package with the library's dialect, a
 * formatting conversion service and a CrudProvider over the same package. The scan of the
 * library's dao package is where the BasicDao bean that Main asks for comes from.
 */
package com.ro.example;

import com.ro.lib.data.crud.CrudProvider;

import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.ConversionService;
import org.springframework.format.support.DefaultFormattingConversionService;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

/**
 * The wiring a caller of the library writes.
 */
@Configuration
@ComponentScan("com.ro.lib.data.dao")
public class ExampleConfig {

    /**
     * Returns the environment variable when it is set, even if it is empty, and the default only
     * when it is unset.
     */
    private static String setting(String name, String defaultValue) {
        String value = System.getenv(name);
        return value != null ? value : defaultValue;
    }

    @Bean
    public DataSource dataSource() {
        // Each setting falls back on its own. For example, setting only DB_URL keeps the default
        // user and password.
        return new DriverManagerDataSource(setting("DB_URL", "jdbc:mariadb://127.0.0.1:3306/rolib"),
                setting("DB_USER", "rolib"), setting("DB_PASSWORD", "rolib"));
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory() {
        LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
        // Inside a @Configuration class this call goes through Spring's proxy, so the factory gets
        // the DataSource bean rather than a second instance.
        factory.setDataSource(dataSource());
        factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        // Only classes in this package become entities, so Author and Book must live here.
        factory.setPackagesToScan("com.ro.example");
        Properties properties = new Properties();
        properties.setProperty("hibernate.dialect", "com.ro.lib.data.dialect.RoDialect");
        properties.setProperty("jadira.usertype.autoRegisterUserTypes", "true");
        // the example starts from empty tables on every run
        properties.setProperty("hibernate.hbm2ddl.auto", "create");
        factory.setJpaProperties(properties);
        return factory;
    }

    @Bean
    public ConversionService conversionService() {
        return new DefaultFormattingConversionService();
    }

    @Bean
    public CrudProvider crudProvider() {
        CrudProvider provider = new CrudProvider();
        // Same package as the entity scan, so the @Crud classes the provider finds are the mapped
        // entities.
        provider.setBasePackage("com.ro.example");
        return provider;
    }
}
