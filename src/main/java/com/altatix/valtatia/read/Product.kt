package com.altatix.valtatia.read

import com.altatix.valtatia.model.Role

/**
 * One closed dictionary resolves, from the same data (run text or a listening port),
 * both the badge text and its logo slug, so the two can never disagree.
 * Products with no logo slug leave it null.
 */
enum class Product(
    val display: String,
    val role: Role,
    private val words: Regex,
    private val ports: Set<Int> = emptySet(),
    val logo: String? = null,
) {
    // Databases
    POSTGRES("Postgres", Role.DATABASE, Regex("postgres|\\bpg_ctl\\b|\\bpostgis\\b|\\bpgvector\\b|timescale"), setOf(5432), "postgresql"),
    MYSQL("MySQL", Role.DATABASE, Regex("mysql|mariadb"), setOf(3306), "mysql"),
    MONGODB("MongoDB", Role.DATABASE, Regex("mongo"), setOf(27017), "mongodb"),
    ELASTICSEARCH("Elasticsearch", Role.DATABASE, Regex("elasticsearch|opensearch"), setOf(9200), "elasticsearch"),
    CLICKHOUSE("ClickHouse", Role.DATABASE, Regex("clickhouse"), setOf(8123), "clickhouse"),
    CASSANDRA("Cassandra", Role.DATABASE, Regex("cassandra|scylla"), setOf(9042)),
    DYNAMODB("DynamoDB", Role.DATABASE, Regex("dynamodb")),
    /**
     * With no trailing word boundary, "sqlite3" also matches.
     */
    SQLITE("SQLite", Role.DATABASE, Regex("\\bsqlite")),

    // Caches
    REDIS("Redis", Role.CACHE, Regex("redis|valkey|dragonfly"), setOf(6379), "redis"),
    MEMCACHED("Memcached", Role.CACHE, Regex("memcached"), setOf(11211)),

    // Queues
    SQS("SQS", Role.QUEUE, Regex("\\bsqs\\b|elasticmq|goaws"), setOf(9324)),
    KAFKA("Kafka", Role.QUEUE, Regex("kafka|redpanda"), setOf(9092), "apachekafka"),
    RABBITMQ("RabbitMQ", Role.QUEUE, Regex("rabbitmq"), setOf(5672), "rabbitmq"),
    NATS("NATS", Role.QUEUE, Regex("nats-server|\\bnats\\b"), setOf(4222)),
    PUBSUB("Pub/Sub", Role.QUEUE, Regex("pubsub")),

    // Object storage
    MINIO("MinIO", Role.STORAGE, Regex("\\bminio\\b"), logo = "minio"),
    S3("S3", Role.STORAGE, Regex("\\bs3\\b|s3mock|fake-gcs|azurite")),
    LOCALSTACK("LocalStack", Role.STORAGE, Regex("localstack"), setOf(4566));

    companion object {
        /** Maps a display name back to its entry, or null when none matches. */
        fun fromDisplayName(name: String?): Product? = entries.firstOrNull { it.display == name }

        /** Word beats port: a port names a *default*, not a fact. */
        fun detect(text: String, ports: Collection<Int>): Product? {
            // Patterns are written in lowercase, so matching against the lowered text makes
            // detection case-insensitive.
            val lower = text.lowercase()
            // Declaration order decides ties: the first entry whose words match wins, so
            // "localstack s3" resolves to S3, which is declared earlier.
            return entries.firstOrNull { it.words.containsMatchIn(lower) }
                ?: ports.firstNotNullOfOrNull { port -> entries.firstOrNull { port in it.ports } }
        }
    }
}
