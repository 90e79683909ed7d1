// Sets up the Grails database connections. The top-level blocks give a pooled HSQLDB default and
// Ehcache-backed Hibernate query and second-level caching, and each environment block overrides or
// adds settings for the environment the app runs in.
dataSource {
	pooled = true
	driverClassName = "org.hsqldb.jdbcDriver"
	username = "sa"
	password = ""
}
hibernate {
	cache.use_second_level_cache = true
	cache.use_query_cache = true
	cache.provider_class = 'org.hibernate.cache.EhCacheProvider'
}
// environment specific settings
environments {
	development {
		dataSource {
			dbCreate = "update" // one of 'create', 'create-drop','update'
			url = "jdbc:hsqldb:file:/tmp/symbolicDevDb"
		}
	}
	test {
		dataSource {
			dbCreate = "update" // one of 'create', 'create-drop','update'
			// The in-memory database is lost when the process exits, so each test run starts
			// empty.
			url = "jdbc:hsqldb:mem:testDb"
		}
	}
	productionMysql {
		dataSource {
			dbCreate = "update"
			url = "jdbc:mysql://localhost/symbolic"
			pooled = true
			// This overrides the default HSQLDB driver and credentials.
			driverClassName = "com.mysql.jdbc.Driver"
			username = "symbolic"
			password = "DB_PASSWORD_PLACEHOLDER"
		}
	}
	production {
		dataSource {
			dbCreate = "update" // one of 'create', 'create-drop','update'
			// The relative path depends on the working directory at startup.
			url = "jdbc:hsqldb:file:./database/symbolicProdDb"
		}
	}
	productionJboss {
		dataSource {
			dbCreate = "update" // one of 'create', 'create-drop','update'
			// The connection comes from the container's JNDI lookup instead of a URL.
			jndiName = "java:/symbolicDb"
		}
	}
}
