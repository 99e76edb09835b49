/*
 * Static helpers around one shared Spring ApplicationContext, loaded from applicationContext.xml
 * on the first getBean call and reused after that. It also offers a lazily created reader over
 * System.in, an int parser that falls back to 0, and a process exit.
 */
package telco.context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Context {

    static Logger logger = LogManager.getLogger(Context.class);
    private static ApplicationContext ctx = null;

    private static BufferedReader br = null;

    /**
     * If loading the context throws BeansException, ctx stays null, so the next call tries to load
     * it again. A lookup failure is logged and gives null, so callers must check the result.
     */
    public static <T> T getBean(String nameBean, Class<T> type) {
        try {
            if (ctx == null) {
                ctx = new ClassPathXmlApplicationContext("applicationContext.xml");
            }
            logger.info(ctx.getDisplayName());
            return ctx.getBean(nameBean, type);
        } catch (BeansException ex) {
            logger.error("Error en creacion del contexto de Spring Framework " + ex);
            return null;
        }
    }

    public static Object getBean(String nameBean) {
        try {
            if (ctx == null) {
                ctx = new ClassPathXmlApplicationContext("applicationContext.xml");
            }
            return ctx.getBean(nameBean);
        } catch (BeansException ex) {
            logger.error("Error en creacion del contexto de Spring Framework" + ex.getCause());
            return null;
        }
    }

    /**
     * Built on first use and kept, so every caller reads from one buffer over standard input.
     */
    static BufferedReader getReader() {
        if (br == null) {
            InputStreamReader isr = new InputStreamReader(System.in);
            br = new BufferedReader(isr);
        }
        return br;
    }

    /**
     * Returns 0 for text that is not an int: "12" gives 12, while "12a" or null give 0. This means
     * a real "0" cannot be told apart from bad input.
     */
    public static int parseInt(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void salir() {
        System.exit(0);
    }
}
