/*
 * Spring Data JPA storage for users; findByName expects at most one user per name.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.selreria.odgassist.model.MasterUser;

public interface MasterUserRepository extends JpaRepository<MasterUser, Long> {
    MasterUser findByName(String name);
}
