// Part of the JBoss stand-in: what the engine's EJBs need from the application server.
// - an in-VM ActiveMQ broker; JNDI names ConnectionFactory and queue/ECISQueue;
// - the message-driven bean DataTransferEJB as the queue's listener;
// - JPA (EclipseLink) for the persistence unit frmw-core on the db.url database;
// - the beans AggServiceEJB (a new stateful instance per lookup of java:app/frmw-ecis/AggServiceEJB)
//   and AggServiceHelperEJB with its entity manager;
// - a container transaction around each message and each business action (inTransaction).
package host;

import com.ec.frmw.is.engine.process.ejb.AggServiceEJB;
import com.ec.frmw.is.engine.process.ejb.AggServiceHelperEJB;
import com.ec.frmw.is.engine.process.ejb.DataTransferEJB;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;

public class JBoss {

    private static BrokerService broker;
    private static QueueConnection listenerConnection;
    private static EntityManagerFactory entityManagerFactory;
    private static final ThreadLocal<EntityManager> entityManager = new ThreadLocal<EntityManager>();
    private static final AtomicInteger inProgress = new AtomicInteger();
    private static ActiveMQQueue queue;

    /** Starts the broker, the listener and JPA once, and binds the names. */
    public static synchronized void start() throws Exception {
        if (broker != null) {
            return;
        }
        Map<String, String> jpa = new HashMap<String, String>();
        jpa.put("javax.persistence.jdbc.driver", "org.h2.Driver");
        jpa.put("javax.persistence.jdbc.url", Settings.get("db.url"));
        jpa.put("eclipselink.logging.level", "WARNING");
        entityManagerFactory = Persistence.createEntityManagerFactory("frmw-core", jpa);
        Jndi.bind(AggServiceEJB.JNDI_APP_NAME, (Supplier<Object>) JBoss::newAggServiceEJB);

        broker = new BrokerService();
        broker.setBrokerName("ecis");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://ecis?create=false");
        factory.setTrustAllPackages(true);
        queue = new ActiveMQQueue("ECISQueue");
        Jndi.bind("ConnectionFactory", factory);
        Jndi.bind("queue/ECISQueue", queue);

        listenerConnection = factory.createQueueConnection();
        QueueSession session = listenerConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueReceiver receiver = session.createReceiver(queue);
        DataTransferEJB bean = new DataTransferEJB();
        receiver.setMessageListener((Message message) -> {
            inProgress.incrementAndGet();
            try {
                inTransaction(() -> {
                    bean.onMessage(message);
                    return null;
                });
            } catch (Exception e) {
                org.apache.log4j.Logger.getLogger(JBoss.class).error("DataTransferEJB failed", e);
            } finally {
                inProgress.decrementAndGet();
            }
        });
        listenerConnection.start();
    }

    /** Runs the work in a container transaction of the persistence unit. */
    public static <T> T inTransaction(Callable<T> work) throws Exception {
        if (entityManagerFactory == null || entityManager.get() != null) {
            return work.call();
        }
        EntityManager em = entityManagerFactory.createEntityManager();
        entityManager.set(em);
        em.getTransaction().begin();
        try {
            T result = work.call();
            em.getTransaction().commit();
            return result;
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            entityManager.remove();
            em.close();
        }
    }

    private static Object newAggServiceEJB() {
        try {
            AggServiceHelperEJB helper = new AggServiceHelperEJB();
            inject(helper, "entityManager", entityManager.get());
            AggServiceEJB bean = new AggServiceEJB();
            inject(bean, "aggServiceHelperEJB", helper);
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void inject(Object bean, String field, Object value) throws ReflectiveOperationException {
        Field f = bean.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(bean, value);
    }

    /** Waits until every message sent to the queue is handled (at most a minute). */
    public static void drain() throws Exception {
        if (broker == null) {
            return;
        }
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            org.apache.activemq.broker.region.Destination destination = broker.getDestination(queue);
            long waiting = destination == null ? 0 : destination.getDestinationStatistics().getMessages().getCount()
                    + destination.getDestinationStatistics().getInflight().getCount();
            if (waiting == 0 && inProgress.get() == 0) {
                return;
            }
            Thread.sleep(50);
        }
    }
}
