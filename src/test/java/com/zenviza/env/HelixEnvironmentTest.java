/*
 * Starts Spring contexts from a scan of com.zenviza.env and checks what HelixEnvironment exposes:
 * a first-placed 'helix' property source, versions, typed and delimited lookups, property sets
 * filtered by prefix, package or pattern, identity resolved from property, then variable, then
 * default, the environment name from profiles or helix.env, sorted metadata, and delivery to aware
 * beans and the static holder. Values such as region 'env-region', metadata ZONE=eu-1 and app
 * version 2.3.4 are not set in these tests and come from the test setup.
 */
package com.zenviza.env;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

class HelixEnvironmentTest {

    /**
     * Each run builds a fresh context, and every with-call returns a new runner, so property
     * values apply to that run only.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(Scan.class);

    @Test
    void createsWithHelixPropertiesFirstAndReportsVersions() throws Exception {
        runner.run(ctx -> {
            // The first source in iteration order has the highest precedence, so 'helix' must be
            // ahead of every other source.
            assertThat(ctx.getEnvironment().getPropertySources().iterator().next().getName()).isEqualTo("helix");
            assertThat(ctx.getBean(HelixEnvironment.class).getHelixVersion()).isNotBlank().doesNotContain("@");
            assertThat(ctx.getBean(HelixEnvironment.class).getAppVersion()).isEqualTo("2.3.4");
        });

        // A second copy of HelixEnvironment, whose 'helix.properties' is hidden by a null
        // resource, is built on a plain StandardEnvironment to show the name falls back to
        // 'default' when nothing supplies one.
        Object bare = new IsolatingClassLoader(HelixEnvironment.class, "helix.properties", null)
                .loadClass(HelixEnvironment.class.getName()).getConstructor(Environment.class).newInstance(new StandardEnvironment());
        assertThat(bare.getClass().getMethod("getEnvironmentName").invoke(bare)).isEqualTo("default");
    }

    @Test
    void looksUpProperties() {
        runner.withPropertyValues("app.name=demo", "app.port=8080").run(ctx -> {
            HelixEnvironment env = ctx.getBean(HelixEnvironment.class);
            assertThat(env.getProperty("app.name")).isEqualTo("demo");
            assertThat(env.getProperty("app.missing", "fallback")).isEqualTo("fallback");
            assertThat(env.getProperty("app.port", Integer.class)).isEqualTo(8080);
            assertThat(env.getProperty("app.missing", Integer.class, 7)).isEqualTo(7);
            assertThat(env.containsProperty("app.port")).isTrue();
            // No property in this run sets HELIX_REGION; 'env-region' comes from the test setup.
            assertThat(env.getEnv("HELIX_REGION")).isEqualTo("env-region");
            assertThat(env.getEnv("HELIX_MISSING", "none")).isEqualTo("none");
        });
    }

    @Test
    void requiredPropertyIsReturnedOrNamedWhenAbsent() {
        runner.withPropertyValues("app.port=8080").run(ctx -> {
            HelixEnvironment env = ctx.getBean(HelixEnvironment.class);
            assertThat(env.getRequiredProperty("app.port")).isEqualTo("8080");
            assertThat(env.getRequiredProperty("app.port", Integer.class)).isEqualTo(8080);
            // A missing required key throws instead of returning null, and the message quotes the
            // key.
            assertThatThrownBy(() -> env.getRequiredProperty("app.missing", Integer.class))
                    .isInstanceOf(RuntimeException.class).hasMessageContaining("'app.missing'");
        });
    }

    @Test
    void splitsDelimitedProperties() {
        // Whitespace around each element, including the leading space, is trimmed: ' a , b,c'
        // yields [a, b, c].
        runner.withPropertyValues("app.hosts= a , b,c").run(ctx -> {
            HelixEnvironment env = ctx.getBean(HelixEnvironment.class);
            assertThat(env.getDelimitedProperty("app.hosts", ",")).contains(List.of("a", "b", "c"));
            // A missing key gives an empty Optional, while the three-argument form returns the
            // given default list.
            assertThat(env.getDelimitedProperty("app.missing", ",")).isEqualTo(Optional.empty());
            assertThat(env.getDelimitedProperty("app.missing", ",", List.of("x"))).containsExactly("x");
        });
    }

    @Test
    void selectsPropertySetsByPrecedencePrefixPackageAndPattern() {
        // 'low' is appended last and so has the lowest precedence: its app.name=low loses to demo,
        // while app.low, found only there, still appears.
        runner.withPropertyValues("app.name=demo", "app.port=8080", "com.zenviza.env.flag=on")
                .withInitializer(ctx -> ctx.getEnvironment().getPropertySources()
                        .addLast(new MapPropertySource("low", Map.of("app.name", "low", "app.low", "1"))))
                .run(ctx -> {
                    HelixEnvironment env = ctx.getBean(HelixEnvironment.class);
                    assertThat(env.getProperties()).containsEntry("app.name", "demo").containsEntry("app.low", "1");
                    assertThat(env.getProperties("app.")).containsOnlyKeys("app.name", "app.port", "app.low");
                    // Passing a class selects keys under its package, com.zenviza.env, so only
                    // com.zenviza.env.flag matches.
                    assertThat(env.getProperties(HelixEnvironment.class)).containsOnlyKeys("com.zenviza.env.flag");
                    // app\.p.* matches app.port but neither app.name nor app.low.
                    assertThat(env.getProperties(Pattern.compile("app\\.p.*"))).containsOnlyKeys("app.port");
                    // A null prefix is rejected with IllegalArgumentException rather than treated
                    // as no filter.
                    assertThatThrownBy(() -> env.getProperties((String) null)).isInstanceOf(IllegalArgumentException.class);
                });
    }

    @Test
    void resolvesIdentityFromPropertyThenVariableThenDefault() {
        // Account, org, team and instance id each come from their property. Region has no property
        // here, so it falls back to the HELIX_REGION value.
        runner.withPropertyValues("helix.account=acct", "helix.org=org", "helix.team=team", "helix.instanceid=i-1",
                "spring.application.name=demo-app").run(ctx -> {
                    HelixEnvironment env = ctx.getBean(HelixEnvironment.class);
                    assertThat(List.of(env.getAccount(), env.getOrganization(), env.getTeam(), env.getInstanceId()))
                            .containsExactly("acct", "org", "team", "i-1");
                    assertThat(env.getRegion()).isEqualTo("env-region");
                    // With neither source present, the three-argument form yields its default and
                    // the two-argument form yields null.
                    assertThat(env.resolveValue("app.missing", "HELIX_MISSING", "dflt")).isEqualTo("dflt");
                    assertThat(env.resolveValue("app.missing", "HELIX_MISSING")).isNull();
                    // Without helix.appid, the app id falls back to spring.application.name.
                    assertThat(env.getAppId()).isEqualTo("demo-app");
                });
        // Here helix.region wins over the variable and helix.appid over spring.application.name,
        // showing that properties take precedence.
        runner.withPropertyValues("helix.region=prop-region", "helix.appid=app-1", "spring.application.name=demo-app")
                .run(ctx -> {
                    assertThat(ctx.getBean(HelixEnvironment.class).getRegion()).isEqualTo("prop-region");
                    assertThat(ctx.getBean(HelixEnvironment.class).getAppId()).isEqualTo("app-1");
                });
    }

    @Test
    void namesEnvironmentFromProfilesAndHelixEnv() {
        // Although qa comes first, the 'Local' profile, in any case, still makes isLocal true;
        // debug=true drives isDebug.
        runner.withPropertyValues("spring.profiles.active=qa, Local", "debug=true").run(ctx -> {
            assertThat(ctx.getBean(HelixEnvironment.class).isLocal()).isTrue();
            assertThat(ctx.getBean(HelixEnvironment.class).isDebug()).isTrue();
        });
        // Blank entries are skipped and the first remaining profile is lower-cased: ', QA,dev'
        // gives 'qa'.
        runner.withPropertyValues("spring.profiles.active=, QA,dev").run(ctx ->
                assertThat(ctx.getBean(HelixEnvironment.class).getEnvironmentName()).isEqualTo("qa"));
        // A list of only blanks and commas leaves no profile, so the name is 'default'.
        runner.withPropertyValues("spring.profiles.active= ,").run(ctx ->
                assertThat(ctx.getBean(HelixEnvironment.class).getEnvironmentName()).isEqualTo("default"));
        // With dev listed first, 'local' still wins, so local takes priority over profile order.
        runner.withInitializer(ctx -> ctx.getEnvironment().setActiveProfiles("dev", "local")).run(ctx ->
                assertThat(ctx.getBean(HelixEnvironment.class).getEnvironmentName()).isEqualTo("local"));
        // helix.env overrides the active profiles.
        runner.withPropertyValues("spring.profiles.active=local", "helix.env=prod").run(ctx ->
                assertThat(ctx.getBean(HelixEnvironment.class).getEnvironmentName()).isEqualTo("prod"));
        runner.run(ctx -> {
            assertThat(ctx.getBean(HelixEnvironment.class).getEnvironmentName()).isEqualTo("default");
            assertThat(ctx.getBean(HelixEnvironment.class).isDebug()).isFalse();
        });
    }

    @Test
    void collectsSortedMetadata() {
        // Metadata comes from helix.metadata.* with the prefix stripped, plus addMetadata and
        // addAllMetadata. containsExactly checks the order, which follows natural string order, so
        // uppercase ZONE sorts before lowercase a.
        runner.withPropertyValues("helix.metadata.b=2", "helix.metadata.a=1").run(ctx -> {
            HelixEnvironment env = ctx.getBean(HelixEnvironment.class);
            env.addMetadata("c", "3");
            env.addAllMetadata(Map.of("d", "4"));
            assertThat(env.getMetadata()).containsExactly(Map.entry("ZONE", "eu-1"), Map.entry("a", "1"),
                    Map.entry("b", "2"), Map.entry("c", "3"), Map.entry("d", "4"));
        });
    }

    @Test
    void handsEnvironmentToAwareBeans() {
        // withBean registers AwareBean outside the scan; the processor must still hand it the very
        // instance the context holds.
        runner.withBean(AwareBean.class).run(ctx ->
                assertThat(ctx.getBean(AwareBean.class).helixEnvironment).isSameAs(ctx.getBean(HelixEnvironment.class)));
    }

    @Test
    void givesGlobalAccessToEnvironmentAndContext() {
        runner.run(ctx -> {
            assertThat(HelixEnvironmentHolder.get()).isSameAs(ctx.getBean(HelixEnvironment.class));
            // getSourceApplicationContext unwraps the runner's assertable wrapper, so this
            // compares against the real context.
            assertThat(HelixEnvironmentHolder.get().getApplicationContext()).isSameAs(ctx.getSourceApplicationContext());
        });
    }

    /**
     * Registers the library's components, including the HelixEnvironment bean and the aware
     * processor.
     */
    @Configuration
    @ComponentScan("com.zenviza.env")
    static class Scan {
    }

    static class AwareBean implements HelixEnvironmentAware {

        private HelixEnvironment helixEnvironment;

        @Override
        public void setHelixEnvironment(HelixEnvironment helixEnvironment) {
            this.helixEnvironment = helixEnvironment;
        }
    }
}
