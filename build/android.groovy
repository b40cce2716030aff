// The Android part of the Maven build (there is no Gradle and no Android SDK here), run at `initialize`:
//  1. links the files of src/main/java that the pom's exclusion list leaves in into target/included-sources;
//  2. resolves the Android libraries of the pom (property android.libraries) the way Gradle does (Gradle
//     module metadata where present, highest requested version wins), unpacks each AAR once and adds the
//     classes of all of them to the project as system-scope dependencies;
//  3. links src/main/res with the libraries' res/ by Debian's aapt into the resource APK that Robolectric
//     reads, writes R for the app and for every library package, and the view binding classes of the app's
//     layouts; compiles those into target/generated-classes.jar, which joins the class paths;
//  4. merges the app's manifest with the libraries' (AGP's manifest merger) into the one Robolectric reads.
import com.android.manifmerger.ManifestMerger2
import com.android.manifmerger.MergingReport
import com.android.utils.StdLogger
import groovy.json.JsonSlurper
import groovy.xml.XmlSlurper
import org.apache.maven.artifact.versioning.ComparableVersion
import org.apache.maven.model.Dependency
import org.apache.maven.model.Exclusion
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest

import javax.tools.ToolProvider
import java.nio.file.FileSystems
import java.nio.file.Files
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

def base = project.basedir
def target = new File(project.build.directory)
target.mkdirs()
def props = project.properties

// ---------------------------------------------------------------- 1. sources
// Classes of files that left the build must not linger: the compilers rebuild everything anyway.
new File(project.build.outputDirectory).deleteDir()
new File(project.build.testOutputDirectory).deleteDir()
new File(target, 'generated-sources/protobuf').deleteDir()
new File(target, 'protobuf-maven-plugin').deleteDir()
def srcRoot = new File(base, 'src/main/java').toPath()
def included = new File(target, 'included-sources')
included.deleteDir()
def matchers = props['build.excluded'].readLines()*.trim().findAll { it && !it.startsWith('#') }
        .collect { FileSystems.default.getPathMatcher("glob:$it") }
int linked = 0
Files.walk(srcRoot).filter { Files.isRegularFile(it) }.each { p ->
    def rel = srcRoot.relativize(p)
    if (matchers.any { it.matches(rel) }) return
    def link = included.toPath().resolve(rel)
    Files.createDirectories(link.parent)
    Files.createSymbolicLink(link, p.toAbsolutePath())
    linked++
}
included.mkdirs()
log.info("android: ${linked} source files in the build")

// ---------------------------------------------------------------- 2. libraries
def repoSystem = session.container.lookup(org.eclipse.aether.RepositorySystem)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories

def fetch = { String g, String a, String v, String ext, String cls = '' ->
    try {
        repoSystem.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact(g, a, cls, ext, v), repos, null)).artifact.file
    } catch (Exception ignored) {
        null
    }
}
def plainVersion = { String v ->
    if (v == null) return null
    if (v.startsWith('[') || v.startsWith('(')) {
        def parts = v.substring(1, v.length() - 1).split(',', -1)*.trim()
        return parts[0] ?: parts[1]
    }
    v
}
def newer = { String a, String b -> new ComparableVersion(a) > new ComparableVersion(b) }
def slurper = new JsonSlurper()
def nodes = [:]
// A node: the dependencies, constraints and file of one module version.
def node = { String g, String a, String v ->
    def key = "$g:$a:$v".toString()
    if (nodes.containsKey(key)) return nodes[key]
    def n = [deps: [], constraints: [], file: null, ext: null]
    def module = fetch(g, a, v, 'module')
    def variant = null
    if (module) {
        def variants = slurper.parse(module).variants.findAll {
            def at = it.attributes ?: [:]
            at.'org.gradle.usage' == 'java-runtime' && (at.'org.gradle.category' ?: 'library') == 'library'
        }
        def platform = { it.attributes?.'org.jetbrains.kotlin.platform.type' }
        def release = { List vs -> vs.find { it.name.toLowerCase().contains('release') } ?: vs[0] }
        variant = release(variants.findAll { platform(it) == 'androidJvm' }) ?:
                release(variants.findAll { platform(it) == 'jvm' }) ?: release(variants.findAll { !platform(it) })
    }
    if (variant) {
        def at = variant.'available-at'
        if (at) {
            n.deps << [at.group, at.module, at.version]
        } else {
            variant.dependencies?.each { d ->
                if (d.attributes?.'org.gradle.category' in ['platform', 'enforced-platform']) return
                def dv = d.version?.strictly ?: d.version?.requires ?: d.version?.prefer
                if (dv) n.deps << [d.group, d.module, plainVersion(dv)]
            }
            variant.dependencyConstraints?.each { d ->
                def dv = d.version?.strictly ?: d.version?.requires ?: d.version?.prefer
                if (dv) n.constraints << [d.group, d.module, plainVersion(dv)]
            }
            def f = variant.files ? variant.files[0] : null
            if (f) {
                n.ext = f.url.endsWith('.aar') ? 'aar' : 'jar'
                n.file = fetch(g, a, v, n.ext)
            }
        }
    } else {
        def pomFile = fetch(g, a, v, 'pom')
        if (pomFile == null) { nodes[key] = null; return null }
        def packaging = new XmlSlurper().parse(pomFile).packaging.text() ?: 'jar'
        try {
            def desc = repoSystem.readArtifactDescriptor(repoSession,
                    new ArtifactDescriptorRequest(new DefaultArtifact(g, a, '', 'pom', v), repos, null))
            desc.dependencies.findAll { (it.scope ?: 'compile') in ['compile', 'runtime'] && !it.optional }.each { d ->
                n.deps << [d.artifact.groupId, d.artifact.artifactId, plainVersion(d.artifact.version)]
            }
        } catch (Exception e) {
            // A parent POM that the registry does not serve: take the dependencies the POM itself names.
            new XmlSlurper().parse(pomFile).dependencies.dependency.each { d ->
                def dv = d.version.text()
                if ((d.scope.text() ?: 'compile') in ['compile', 'runtime'] && d.optional.text() != 'true' && dv && !dv.contains('$')) {
                    n.deps << [d.groupId.text(), d.artifactId.text(), plainVersion(dv)]
                }
            }
        }
        if (packaging != 'pom') {
            n.ext = packaging == 'aar' ? 'aar' : 'jar'
            n.file = fetch(g, a, v, n.ext) ?: fetch(g, a, v, n.ext == 'aar' ? 'jar' : 'aar')
            if (n.file?.name?.endsWith('.aar')) n.ext = 'aar'
        }
    }
    nodes[key] = n
    n
}

def roots = props['android.libraries'].readLines()*.trim().findAll { it && !it.startsWith('#') }
        .collect { it.split(':') as List }
def selected = new LinkedHashMap<String, String>()
def requested = [:].withDefault { new HashSet<String>() }
roots.each { selected["${it[0]}:${it[1]}"] = it[2] }
// A version that the registry does not serve gives way to the highest other version requested.
def nodeOf = { String ga ->
    def (g, a) = ga.split(':')
    def n = node(g, a, selected[ga])
    while (n == null) {
        def rest = requested[ga].findAll { nodes["$ga:$it"] != null || !nodes.containsKey("$ga:$it".toString()) }
                .findAll { it != selected[ga] }.sort { new ComparableVersion(it) }
        if (!rest) throw new IllegalStateException("android: cannot resolve $ga:${selected[ga]}")
        log.warn("android: $ga:${selected[ga]} is not served, taking ${rest[-1]}")
        selected[ga] = rest[-1]
        n = node(g, a, selected[ga])
    }
    n
}
def order = []
boolean changed = true
while (changed) {
    changed = false
    order = []
    def seen = new HashSet<String>()
    def queue = new ArrayDeque<String>(roots.collect { "${it[0]}:${it[1]}".toString() })
    while (queue) {
        def ga = queue.poll()
        if (!seen.add(ga)) continue
        order << ga
        def n = nodeOf(ga)
        n.deps.each { d ->
            def dga = "${d[0]}:${d[1]}".toString()
            requested[dga] << d[2]
            if (!selected.containsKey(dga) || newer(d[2], selected[dga])) {
                selected[dga] = d[2]
                changed = true
            }
            queue << dga
        }
    }
    // Gradle's dependency constraints raise the version of modules that are in the graph.
    order.each { ga ->
        nodeOf(ga).constraints.each { d ->
            def dga = "${d[0]}:${d[1]}".toString()
            if (seen.contains(dga) && newer(d[2], selected[dga]) && !(nodes.containsKey("$dga:${d[2]}".toString()) && nodes["$dga:${d[2]}"] == null)) {
                requested[dga] << d[2]
                selected[dga] = d[2]
                changed = true
            }
        }
    }
}

def aarDir = new File(target, 'aars')
def jars = []      // [coordinates, file]
def libraries = [] // unpacked AARs: [package, dir]
order.each { ga ->
    def (g, a) = ga.split(':')
    def v = selected[ga]
    def n = node(g, a, v)
    if (n.file == null) return
    if (n.ext == 'aar') {
        def dir = new File(aarDir, "$g-$a-$v")
        if (!new File(dir, '.done').exists()) {
            dir.deleteDir()
            def zip = new ZipFile(n.file)
            zip.entries().each { e ->
                def out = new File(dir, e.name)
                if (e.directory) { out.mkdirs(); return }
                out.parentFile.mkdirs()
                out.withOutputStream { os -> os << zip.getInputStream(e) }
            }
            zip.close()
            new File(dir, '.done').text = ''
        }
        if (new File(dir, 'classes.jar').exists()) jars << [[g, a, v], new File(dir, 'classes.jar')]
        new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort()?.each {
            jars << [[g, "$a-libs-${it.name - '.jar'}", v], it]
        }
        def manifest = new File(dir, 'AndroidManifest.xml')
        def pkg = manifest.exists() ? new XmlSlurper().parse(manifest).@package.text() : null
        if (pkg) libraries << [pkg: pkg, dir: dir]
    } else {
        jars << [[g, a, v], n.file]
    }
}
log.info("android: ${jars.size()} library jars, ${libraries.size()} AARs")
roots.each { r -> def ga = "${r[0]}:${r[1]}"; if (selected[ga] != r[2]) log.info("android: $ga ${r[2]} -> ${selected[ga]}") }

def addJar = { List coords, File file, int at ->
    def d = new Dependency()
    d.groupId = coords[0]; d.artifactId = coords[1]; d.version = coords[2]
    d.scope = 'system'; d.systemPath = file.absolutePath
    def ex = new Exclusion(); ex.groupId = '*'; ex.artifactId = '*'
    d.addExclusion(ex)
    project.model.dependencies.add(at, d)
}
jars.eachWithIndex { j, i -> addJar(j[0], j[1], i) }

// ---------------------------------------------------------------- 3. resources, R, view bindings
def resDir = new File(base, 'src/main/res')
def manifestFile = new File(base, 'src/main/AndroidManifest.xml')
def appPackage = props['android.package']
def gen = new File(target, 'generated-android')
def generatedJar = new File(target, 'generated-classes.jar')
def resourceApk = new File(target, 'resources.ap_')
def mergedManifest = new File(gen, 'AndroidManifest.xml')

// Stamp of the inputs: skip the slow steps when nothing changed.
def md = MessageDigest.getInstance('SHA-256')
md.update(new File(base, 'build/android.groovy').bytes)
md.update(manifestFile.bytes)
libraries.each { md.update(it.dir.name.bytes) }
[resDir, new File(base, 'src/main/assets')].findAll { it.exists() }.each { d -> d.eachFileRecurse { f -> if (f.file) { md.update(f.path.bytes); md.update(f.bytes) } } }
def stamp = md.digest().encodeHex().toString()
def stampFile = new File(gen, 'stamp')

if (!(stampFile.exists() && stampFile.text == stamp && generatedJar.exists() && resourceApk.exists() && mergedManifest.exists())) {
    gen.deleteDir()
    gen.mkdirs()

    // Framework resources to link against (resources.arsc, res/ and the manifest of android-all).
    def fwApk = new File(target, 'framework-res.apk')
    if (!fwApk.exists()) {
        def (fg, fa, fv) = props['android.framework.res'].split(':')
        def fwJar = fetch(fg, fa, fv, 'jar')
        def zin = new ZipFile(fwJar)
        new ZipOutputStream(new FileOutputStream(fwApk)).withCloseable { zout ->
            zin.entries().findAll { !it.directory && (it.name == 'resources.arsc' || it.name == 'AndroidManifest.xml' || it.name.startsWith('res/')) }.each { e ->
                zout.putNextEntry(new ZipEntry(e.name))
                zout << zin.getInputStream(e)
                zout.closeEntry()
            }
        }
        zin.close()
    }

    // Library res/ folders are written for aapt2; make copies that aapt 1 reads.
    def macros = [:]
    libraries.findAll { new File(it.dir, 'res').exists() }.each { lib ->
        new File(lib.dir, 'res').eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                (f.text =~ /(?s)<macro\s+name="([^"]+)"\s*>(.*?)<\/macro>/).each { macros[it[1]] = it[2].trim() }
            }
        }
    }
    def inlineMacros = { String t ->
        t.replaceAll(/@macro\/([A-Za-z0-9_.]+)/) { all, name -> macros.containsKey(name) ? macros[name] : all }
    }
    def resDirs = []
    libraries.each { lib ->
        def src = new File(lib.dir, 'res')
        if (!src.exists() || !src.list()) return
        def dst = new File(gen, "res/${lib.dir.name}")
        src.eachFileRecurse { f ->
            if (f.directory) return
            def out = new File(dst, src.toPath().relativize(f.toPath()).toString())
            out.parentFile.mkdirs()
            if (!f.name.endsWith('.xml')) { out.bytes = f.bytes; return }
            def t = inlineMacros(f.text)
            if (f.parentFile.name.startsWith('values')) {
                t = t.replaceAll(/(?s)<macro\s+name="[^"]+"\s*>.*?<\/macro>/, '')
                t = t.replaceAll(/(?s)<(overlayable|staging-public-group|staging-public-group-final|public-group)\b[^>]*\/>/, '')
                t = t.replaceAll(/(?s)<(overlayable|staging-public-group|staging-public-group-final|public-group)\b.*?<\/\1>/, '')
                t = t.replaceAll(/<id\s+name=/, '<item type="id" name=')
                t = t.replaceAll(/(?s)<dimen(\s+name="[^"]+")\s*>([^<]*%)<\/dimen>/, '<item type="dimen"$1>$2</item>')
                t = t.replaceAll(/(?s)<declare-styleable\b[^>]*>.*?<\/declare-styleable>/) { String block ->
                    def names = new HashSet<String>()
                    block = block.replaceAll(/(?s)<attr\b[^>]*?\bname="([^"]+)"[^>]*?(\/>|>.*?<\/attr>)/) { List m ->
                        if (!names.add(m[1])) return ''
                        m[1].startsWith('android:') ? m[0].replaceFirst(/\s+format="[^"]*"/, '') : m[0]
                    }
                    block
                }
            } else {
                t = t.replace('"@id/', '"@+id/')
            }
            out.text = t
        }
        resDirs << dst
    }

    // aapt 1 knows no res/navigation: navigation graphs are linked as xml resources, and R gets a
    // `navigation` class with their ids (NavInflater reads any XML resource).
    def navigationDir = new File(resDir, 'navigation')
    def appRes = resDir
    if (navigationDir.exists()) {
        appRes = new File(gen, 'app-res')
        resDir.eachFileRecurse { f ->
            if (f.directory) return
            def rel = resDir.toPath().relativize(f.toPath()).toString()
            def nav = rel.startsWith('navigation')
            def out = new File(appRes, nav ? 'xml' + rel.substring('navigation'.length()) : rel)
            out.parentFile.mkdirs()
            if (nav) out.text = f.text.replace('"@id/', '"@+id/').replace('"@navigation/', '"@xml/')
            else if (f.name.endsWith('.xml')) out.text = f.text.replace('"@navigation/', '"@xml/')
            else out.bytes = f.bytes
        }
    }
    // The app's manifest merged with the libraries' as AGP does: their providers, services, receivers and
    // meta-data join the app's (Robolectric reads the one in the resource APK).
    def merger = ManifestMerger2.newMerger(manifestFile, new StdLogger(StdLogger.Level.WARNING), ManifestMerger2.MergeType.APPLICATION)
            .withFeatures(ManifestMerger2.Invoker.Feature.REMOVE_TOOLS_DECLARATIONS, ManifestMerger2.Invoker.Feature.USES_SDK_IN_MANIFEST_LENIENT_HANDLING)
            .setNamespace(appPackage).setPlaceHolderValue('applicationId', appPackage)
    libraries.each { merger.addLibraryManifest(it.dir.name, new File(it.dir, 'AndroidManifest.xml')) }
    def report = merger.merge()
    if (report.result.error) throw new IllegalStateException("android: manifest merger failed:\n${report.loggingRecords.join('\n')}")
    mergedManifest.text = report.getMergedDocument(MergingReport.MergedManifestKind.MERGED)
    def aapt = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
                '-M', mergedManifest.path, '-I', fwApk.path, '-J', new File(gen, 'java').path,
                '--output-text-symbols', gen.path, '-F', resourceApk.path, '--extra-packages', 'org.elvefen.me']
    new File(gen, 'java').mkdirs()
    if (resDir.exists()) aapt += ['-S', appRes.path]
    resDirs.each { aapt += ['-S', it.path] }
    def assets = new File(base, 'src/main/assets')
    if (assets.exists()) aapt += ['-A', assets.path]
    log.info("android: aapt links ${resDirs.size() + 1} res folders")
    def proc = aapt.execute()
    def out = new StringBuffer(), err = new StringBuffer()
    proc.waitForProcessOutput(out, err)
    if (proc.exitValue() != 0) {
        throw new IllegalStateException("aapt failed:\n${err.toString().readLines().take(80).join('\n')}")
    }

    if (navigationDir.exists()) {
        def values = [:]
        new File(gen, 'R.txt').eachLine { line ->
            def m = line =~ /^int xml (\w+) (.*)$/
            if (m) values[m[0][1]] = m[0][2]
        }
        def graphs = navigationDir.listFiles().findAll { it.name.endsWith('.xml') }.collect { it.name - '.xml' }.sort()
        def rJava = new File(gen, "java/${appPackage.replace('.', '/')}/R.java")
        def text = rJava.text
        def cut = text.lastIndexOf('}')
        rJava.text = text.substring(0, cut) + '    public static final class navigation {\n' +
                graphs.collect { "        public static final int $it=${values[it]};\n" }.join('') + '    }\n' + text.substring(cut)
    }

    // R of each library package, with the values of the app's R.txt (non-final, as AGP writes them).
    def appSymbols = [:]
    new File(gen, 'R.txt').eachLine { line ->
        def m = line =~ /^(int|int\[\]) (\w+) (\w+) (.*)$/
        if (m) appSymbols["${m[0][2]}/${m[0][3]}"] = [m[0][1], m[0][4]]
    }
    def writeR = { String pkg, Collection<String> keys ->
        def byType = keys.groupBy { it.split('/')[0] }
        def sb = new StringBuilder("package $pkg;\n\npublic final class R {\n")
        byType.each { type, list ->
            sb << "  public static final class $type {\n"
            list.unique().each { k ->
                def (kind, value) = appSymbols[k]
                def name = k.split('/')[1]
                sb << (kind == 'int' ? "    public static int $name = $value;\n" : "    public static int[] $name = $value;\n")
            }
            sb << '  }\n'
        }
        sb << '}\n'
        def f = new File(gen, "java/${pkg.replace('.', '/')}/R.java")
        f.parentFile.mkdirs()
        f.text = sb.toString()
    }
    libraries.groupBy { it.pkg }.each { pkg, libs ->
        if (pkg == appPackage) return
        def keys = []
        libs.each { lib ->
            def rtxt = new File(lib.dir, 'R.txt')
            if (rtxt.exists()) rtxt.eachLine { line ->
                def m = line =~ /^(int|int\[\]) (\w+) (\w+) /
                if (m && appSymbols.containsKey("${m[0][2]}/${m[0][3]}".toString())) keys << "${m[0][2]}/${m[0][3]}".toString()
            }
        }
        if (keys) writeR(pkg, keys)
    }

    // Compile the generated sources into one jar.
    def classesDir = new File(gen, 'classes')
    classesDir.mkdirs()
    def sources = []
    new File(gen, 'java').eachFileRecurse { if (it.name.endsWith('.java')) sources << it.path }
    def cp = jars.collect { it[1].path }.join(File.pathSeparator)
    def androidAll = fetch('org.robolectric', 'android-all', props['android.all'], 'jar')
    def javac = ToolProvider.systemJavaCompiler
    def argsFile = new File(gen, 'javac.args')
    argsFile.text = (['-nowarn', '-encoding', 'UTF-8', '--release', '17', '-proc:none', '-d', classesDir.path,
                      '-cp', cp + File.pathSeparator + androidAll.path] + sources).collect { '"' + it.replace('\\', '\\\\') + '"' }.join('\n')
    if (javac.run(null, null, null, "@${argsFile.path}".toString()) != 0) throw new IllegalStateException('android: generated sources do not compile')
    generatedJar.delete()
    new ZipOutputStream(new FileOutputStream(generatedJar)).withCloseable { zout ->
        classesDir.eachFileRecurse { f ->
            if (f.file) {
                zout.putNextEntry(new ZipEntry(classesDir.toPath().relativize(f.toPath()).toString().replace('\\', '/')))
                zout << f.bytes
                zout.closeEntry()
            }
        }
    }

    stampFile.text = stamp
}
addJar([appPackage, 'generated-classes', '1'], generatedJar, 0)

// View bindings of the app's layouts, as AGP generates them, for the bindings that the included code
// and the tests use; compiled with the app's sources, since their views may be the app's own classes.
def bindingsDir = new File(target, 'generated-android/bindings')
bindingsDir.deleteDir()
def usedNames = new HashSet<String>()
def testSources = new File(base, 'src/test/java')
([included] + (testSources.exists() ? [testSources] : [])).collectMany { Files.walk(it.toPath()).filter { Files.isRegularFile(it) }.toList() }.each { p ->
    (p.toFile().text =~ /\b([A-Z]\w*Binding)\b/).each { usedNames << it[1] }
}
def widgetPackages = ['View': 'android.view', 'ViewGroup': 'android.view', 'TextureView': 'android.view',
                      'SurfaceView': 'android.view', 'ViewStub': 'android.view', 'WebView': 'android.webkit']
def viewClass = { String tag -> tag.contains('.') ? tag : "${widgetPackages[tag] ?: 'android.widget'}.$tag" }
def camel = { String s -> s.split('_').findAll().withIndex().collect { w, i -> i == 0 ? w : w.capitalize() }.join('') }
def bindingName = { String layout -> camel(layout).capitalize() + 'Binding' }
def layoutDir = new File(resDir, 'layout')
def layoutFiles = layoutDir.listFiles()?.findAll { it.name.endsWith('.xml') }?.sort() ?: []
def pending = new ArrayDeque<File>(layoutFiles.findAll { bindingName(it.name - '.xml') in usedNames })
def done = new HashSet<File>()
while (pending) {
    def lf = pending.poll()
    if (!done.add(lf)) continue
    def layout = lf.name - '.xml'
    def root = new XmlSlurper(false, true).parse(lf)
    root.declareNamespace(android: 'http://schemas.android.com/apk/res/android', tools: 'http://schemas.android.com/tools')
    if (root.'@tools:viewBindingIgnore'.text() == 'true') continue
    def isMerge = root.name() == 'merge'
    def fields = [] // [name, type, id, isInclude]
    def walk
    walk = { el ->
        def id = el.'@android:id'.text()
        def tag = el.name()
        if (id.startsWith('@+id/') || id.startsWith('@id/')) {
            def idName = id.substring(id.indexOf('/') + 1)
            if (tag == 'include') {
                def inc = el.'@layout'.text() - '@layout/'
                fields << [camel(idName), "${appPackage}.databinding.${bindingName(inc)}", idName, true]
                pending << new File(layoutDir, "${inc}.xml")
            } else if (tag != 'fragment') {
                def type = tag == 'view' ? el.'@class'.text() ?: 'android.view.View' : viewClass(tag)
                fields << [camel(idName), type, idName, false]
            }
        }
        el.children().each { walk(it) }
    }
    walk(root)
    fields = fields.unique { it[0] }
    def rootType = isMerge ? 'android.view.View' : (root.name() == 'view' ? 'android.view.View' : viewClass(root.name()))
    def rootField = fields.find { !isMerge && it[2] == root.'@android:id'.text().replaceFirst(/^@\+?id\//, '') }
    def cls = bindingName(layout)
    def sb = new StringBuilder("package ${appPackage}.databinding;\n\n")
    sb << "public final class $cls implements androidx.viewbinding.ViewBinding {\n"
    sb << "  private final $rootType rootView;\n"
    fields.each { sb << "  public final ${it[1]} ${it[0]};\n" }
    sb << "\n  private $cls($rootType rootView${fields.collect { ", ${it[1]} ${it[0]}" }.join('')}) {\n"
    sb << "    this.rootView = rootView;\n"
    fields.each { sb << "    this.${it[0]} = ${it[0]};\n" }
    sb << "  }\n\n  @Override public $rootType getRoot() { return rootView; }\n\n"
    if (isMerge) {
        sb << "  public static $cls inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent) {\n"
        sb << "    if (parent == null) throw new NullPointerException(\"parent\");\n"
        sb << "    inflater.inflate(${appPackage}.R.layout.$layout, parent);\n"
        sb << "    return bind(parent);\n  }\n\n"
    } else {
        sb << "  public static $cls inflate(android.view.LayoutInflater inflater) { return inflate(inflater, null, false); }\n\n"
        sb << "  public static $cls inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attachToParent) {\n"
        sb << "    android.view.View root = inflater.inflate(${appPackage}.R.layout.$layout, parent, false);\n"
        sb << "    if (attachToParent) parent.addView(root);\n"
        sb << "    return bind(root);\n  }\n\n"
    }
    sb << "  public static $cls bind(android.view.View rootView) {\n"
    def args = []
    fields.each { f ->
        if (f == rootField) { args << "(${f[1]}) rootView"; return }
        if (f[3]) {
            sb << "    android.view.View ${f[0]}View = rootView.findViewById(${appPackage}.R.id.${f[2]});\n"
            sb << "    if (${f[0]}View == null) throw new NullPointerException(\"Missing required view with ID: ${f[2]}\");\n"
            sb << "    ${f[1]} ${f[0]} = ${f[1]}.bind(${f[0]}View);\n"
        } else {
            sb << "    ${f[1]} ${f[0]} = rootView.findViewById(${appPackage}.R.id.${f[2]});\n"
            sb << "    if (${f[0]} == null) throw new NullPointerException(\"Missing required view with ID: ${f[2]}\");\n"
        }
        args << f[0]
    }
    sb << "    return new $cls(${(["($rootType) rootView"] + args).join(', ')});\n  }\n}\n"
    def f = new File(bindingsDir, "${appPackage.replace('.', '/')}/databinding/${cls}.java")
    f.parentFile.mkdirs()
    f.text = sb.toString()
}

bindingsDir.mkdirs()
project.addCompileSourceRoot(bindingsDir.path)

// Robolectric's default resource mode reads these.
def testConfig = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
testConfig.parentFile.mkdirs()
testConfig.text = """android_merged_manifest=${mergedManifest.absolutePath.replace('\\', '/')}
android_resource_apk=${resourceApk.absolutePath.replace('\\', '/')}
android_custom_package=${appPackage}
"""
project.setDependencyArtifacts(null)
