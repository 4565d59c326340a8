# Run by wsadmin: sets -Dcom.ibm.jsse2.disableSSLv3=false in the generic JVM arguments of each
# server in the profile, in place of any value the flag has, keeping every other argument.
flag = '-Dcom.ibm.jsse2.disableSSLv3'
for jvm in AdminConfig.list('JavaVirtualMachine').splitlines():
    args = (AdminConfig.showAttribute(jvm, 'genericJvmArguments') or '').split()
    args = [arg for arg in args if arg.split('=')[0] != flag] + [flag + '=false']
    AdminConfig.modify(jvm, [['genericJvmArguments', ' '.join(args)]])
AdminConfig.save()
