/*
 * Builds the persistence beans by hand: a routing data source set from the dynamic-datasource
 * properties, a StarRocks data source from the starrocks.datasource.* properties, and a MyBatis
 * session factory bound to the routing source alone.
 */
package com.tormeria.config;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;
import com.baomidou.dynamic.datasource.spring.boot.autoconfigure.DynamicDataSourceProperties;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

import javax.sql.DataSource;

/**
 * Two data sources, neither primary: "dataSource" routes the mappers' @DS names (db1, db2, db3),
 * and "starRocksDataSource" is the StarRocks connection the services autowire by that name.
 * Declaring a second DataSource turns off the starters' own dataSource and SqlSessionFactory, so
 * both are declared here.
 */
@Configuration
public class DataSourceConfig {

    @Bean
    public DataSource dataSource(DynamicDataSourceProperties properties) {
        // Primary names the source used when no @DS name applies; strict makes an unknown name
        // fail instead of falling back to primary; strategy chooses among the sources of one
        // group.
        DynamicRoutingDataSource dataSource = new DynamicRoutingDataSource();
        dataSource.setPrimary(properties.getPrimary());
        dataSource.setStrict(properties.getStrict());
        dataSource.setStrategy(properties.getStrategy());
        return dataSource;
    }

    @Bean
    public DataSource starRocksDataSource(@Value("${starrocks.datasource.url}") String url,
                                          @Value("${starrocks.datasource.username}") String username,
                                          @Value("${starrocks.datasource.password}") String password,
                                          @Value("${starrocks.datasource.driver-class-name}") String driverClassName) {
        // All four properties are required, since an unresolved placeholder stops startup;
        // DataSourceBuilder wraps them in the pooling implementation it finds on the classpath.
        return DataSourceBuilder.create().url(url).username(username).password(password).driverClassName(driverClassName).build();
    }

    @Bean
    public SqlSessionFactory sqlSessionFactory(@Qualifier("dataSource") DataSource dataSource) throws Exception {
        SqlSessionFactoryBean factory = new SqlSessionFactoryBean();
        factory.setDataSource(dataSource);
        // classpath*: searches every classpath root, so mapper XML at any depth under mapper/, in
        // any jar, is loaded.
        factory.setMapperLocations(new PathMatchingResourcePatternResolver().getResources("classpath*:mapper/**/*.xml"));
        org.apache.ibatis.session.Configuration configuration = new org.apache.ibatis.session.Configuration();
        // Maps columns to properties by case, e.g. create_time fills createTime; settings not made
        // here keep the MyBatis defaults.
        configuration.setMapUnderscoreToCamelCase(true);
        factory.setConfiguration(configuration);
        return factory.getObject();
    }
}
