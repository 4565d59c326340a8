# Run by wsadmin: prints the generic JVM arguments of each server in the profile, one line each,
# for PoodleMain.readJVMArgs to look for -Dcom.ibm.jsse2.disableSSLv3.
for jvm in AdminConfig.list('JavaVirtualMachine').splitlines():
    print(AdminConfig.showAttribute(jvm, 'genericJvmArguments'))
